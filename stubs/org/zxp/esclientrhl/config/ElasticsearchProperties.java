/*
 * Stand-in for esclientrhl's properties, written for this project: only the members its code calls.
 */
package org.zxp.esclientrhl.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "elasticsearch")
public class ElasticsearchProperties {

    /**
     * host:port, comma-separated for several nodes.
     */
    private String host = "127.0.0.1:9200";

    /**
     * The default hit offset.
     */
    private int index = 0;

    /**
     * The default page size.
     */
    private int pageSize = 10;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
