/*
 * Holds settings bound from the keys under elasticsearch.indexs: a map of index names, a prefix
 * and a mod value. The repository reads only the prefix, and when it is non-blank joins it with
 * "_" in front of each index name it queries.
 */
package com.drararix.framework.es.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "elasticsearch.indexs")
public class RouteProperties {

    /**
     * Starts as an empty map, so the getter returns non-null until a setter replaces it.
     */
    private Map<String, String> indexMapping = new HashMap<>();

    private String prefix;

    private Integer mod;

    public Map<String, String> getIndexMapping() {
        return indexMapping;
    }

    public void setIndexMapping(Map<String, String> indexMapping) {
        this.indexMapping = indexMapping;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Integer getMod() {
        return mod;
    }

    public void setMod(Integer mod) {
        this.mod = mod;
    }
}
