package com.drararix.framework.es.route;

import com.drararix.framework.es.config.RouteProperties;

/**
 * Holds the index routing settings bound from elasticsearch.indexs.*.
 */
public class IndexRoute {

    private final RouteProperties routeProperties;

    public IndexRoute(RouteProperties routeProperties) {
        this.routeProperties = routeProperties;
    }
}
