package com.drararix.framework.es.repository;

import java.util.List;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.zxp.esclientrhl.repository.PageList;

/**
 * Every query method takes index as a zero-based hit offset passed straight to the search "from"
 * setting, not a page number.
 */
public interface EsRepository {

    /**
     * 根据实体类对应的索引及条件查询分页列表数据
     * 使用配置中的默认分页参数
     *
     * @param queryBuilder 查询条件
     * @param entityClass  结果实体类
     * @param <T>          泛型
     * @return list
     */
    <T> List<T> query(QueryBuilder queryBuilder, Class<T> entityClass) throws Exception;

    /**
     * 根据实体类对应的索引及条件查询分页列表数据（可设置分页参数）
     *
     * @param queryBuilder 查询条件
     * @param index        分页起始数量，如：index*pageSize
     * @param pageSize     分页条数，如：每页100条
     * @param entityClass  结果实体类
     * @param <T>          泛型
     * @return list
     */
    <T> List<T> query(QueryBuilder queryBuilder, int index, int pageSize, Class<T> entityClass) throws Exception;

    <T> List<T> query2(QueryBuilder queryBuilder, int index, int pageSize, Class<T> entityClass) throws Exception;

    <T> PageList<T> queryForPage(QueryBuilder queryBuilder, int index, int pageSize, Class<T> entityClass, String... indexNames) throws Exception;

    /**
     * 根据索引名称列表及条件查询分页列表数据并排序（可设置分页参数）
     *
     * @param queryBuilder 查询条件
     * @param index        分页起始数量，如：index*pageSize
     * @param pageSize     分页条数，如：每页100条
     * @param sortBuilder  排序方案
     * @param entityClass  结果实体类
     * @param <T>          泛型
     * @return list
     */
    <T> PageList<T> queryForPage(QueryBuilder queryBuilder, int index, int pageSize, FieldSortBuilder sortBuilder, Class<T> entityClass, String... indexNames) throws Exception;


    <T> List<T> queryByIndex(QueryBuilder queryBuilder, int pageSize, Class<T> entityClass, String... indexNames) throws Exception;

    <T> List<T> queryForList(QueryBuilder queryBuilder, Class<T> entityClass, FieldSortBuilder sortBuilder, String... indexNames) throws Exception;

    /**
     * 根据索引名称列表、条件查询列表数据
     *
     * @param queryBuilder 查询条件
     * @param entityClass  结果实体类
     * @param <T>          泛型
     * @return list
     */
    <T> List<T> queryForList(QueryBuilder queryBuilder, Class<T> entityClass, String... indexNames) throws Exception;

    /**
     * 根据bid查询单个实体数据
     *
     * @return T
     */
    <T> T getByBId(String id, Class<T> clazz) throws Exception;
}
