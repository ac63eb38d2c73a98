/*
 * Registers the Elasticsearch beans only when the property elasticsearch.enabled equals "true". It
 * turns on the esclientrhl tools, binds RouteProperties from configuration, and exposes an
 * IndexRoute built from those properties plus an EsRepository backed by EsRepository2Impl.
 */
package com.drararix.framework.es.autoconfiguration;

import com.drararix.framework.es.config.RouteProperties;
import com.drararix.framework.es.repository.EsRepository;
import com.drararix.framework.es.repository.impl.EsRepository2Impl;
import com.drararix.framework.es.route.IndexRoute;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.zxp.esclientrhl.annotation.EnableESTools;

@Slf4j
@ConditionalOnProperty(name = "elasticsearch.enabled", havingValue = "true")
@Configuration
@EnableESTools
@EnableConfigurationProperties({RouteProperties.class})
public class ElasticsearchConfig {

    @Bean
    public IndexRoute indexRoute(RouteProperties routeProperties) {
        return new IndexRoute(routeProperties);
    }

    @Bean
    public EsRepository esRepository() {
        // The repository is built with new and takes no constructor arguments, so its client and
        // property objects reach it only through its @Autowired fields.
        return new EsRepository2Impl();
    }
}
