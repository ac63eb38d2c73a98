/*
 * Stand-in for esclientrhl's page of results, written for this project: the members its code sets and
 * its callers read.
 */
package org.zxp.esclientrhl.repository;

import java.util.List;

public class PageList<T> {

    private List<T> list;

    private int currentPage;

    private int pageSize;

    private long totalElements;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public void setTotalElements(long totalElements) {
        this.totalElements = totalElements;
    }
}
