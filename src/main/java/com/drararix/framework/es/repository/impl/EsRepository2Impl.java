/*
 * Runs Elasticsearch searches and turns the hits into entity objects. Each query method builds one
 * SearchRequest and sets its query, optional sort, offset and size. It takes the index name from
 * the entity class or from the caller's names, adds any configured prefix, and runs the search as
 * a blocking call on the injected RestHighLevelClient. Hits then take one of two mapping paths.
 * convertToList and mapToJavaBean match fields to snake_case keys. convertToList2 and
 * convertToModel call setters by exact property name, on instances copied from a Kryo template.
 * Two static per-class caches hold reflection accessors and templates, and all instances share
 * them.
 */
package com.drararix.framework.es.repository.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ReflectUtil;

import com.esotericsoftware.reflectasm.ConstructorAccess;
import com.esotericsoftware.reflectasm.MethodAccess;
import com.drararix.commons.ex.BizException;
import com.drararix.commons.serializer.kryo.KryoSerialization;
import com.drararix.commons.time.converter.DateTimeConverterUtil;
import com.drararix.commons.time.formatter.DateTimeFormatterUtil;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.util.ValidatorUtils;
import com.drararix.framework.es.config.RouteProperties;
import com.drararix.framework.es.repository.EsRepository;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.zxp.esclientrhl.config.ElasticsearchProperties;
import org.zxp.esclientrhl.repository.PageList;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.entity.EntityTable;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

@Slf4j
public class EsRepository2Impl implements EsRepository {

    /**
     * ReflectASM accessors keyed by class and static across instances. The get method fills it
     * lazily, and nothing in this class removes entries.
     */
    private static final ConcurrentMap<Class, MethodAccess> localCache = new ConcurrentHashMap<>();

    @Autowired
    private RestHighLevelClient client;

    @Autowired
    private ElasticsearchProperties elasticsearchProperties;

    /**
     * Only its prefix is read here, by the getIdx methods.
     */
    @Autowired
    private RouteProperties routeProperties;

    /**
     * 根据实体类对应的索引及条件查询分页列表数据
     * 使用配置中的默认分页参数
     *
     * @param queryBuilder 查询条件
     * @return list
     */
    @Override
    public <T> List<T> query(QueryBuilder queryBuilder, Class<T> entityClass) throws Exception {
        // Delegates using the configured default offset and page size.
        return query(queryBuilder, elasticsearchProperties.getIndex(), elasticsearchProperties.getPageSize(), entityClass);
    }

    /**
     * 根据实体类对应的索引及条件查询分页列表数据（可设置分页参数）
     *
     * @param queryBuilder 查询条件
     * @param index,       分页起始数量，如：index*pageSize
     * @param pageSize,    分页条数，如：每页100条
     */
    @Override
    public <T> List<T> query(QueryBuilder queryBuilder, int index, int pageSize, Class<T> entityClass) throws Exception {
        // Only a negative offset is rejected; pageSize goes to the search as given.
        if (index < 0) {
            throw new BizException("index cannot less 0");
        }

        // One index named from the entity's simple class name, e.g. class OrderInfo with prefix
        // dev gives dev_index_orderinfo.
        SearchRequest searchRequest = new SearchRequest(getIdx(entityClass));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // index is a hit offset, not a page number: index 200 with pageSize 100 returns hits 201
        // to 300.
        searchSourceBuilder.from(index);
        searchSourceBuilder.size(pageSize);
        searchRequest.source(searchSourceBuilder);

        if (log.isDebugEnabled()) {
            log.debug("query cahce, param:{}", searchSourceBuilder.toString());
        }

        // Server and IO errors propagate to the caller as exceptions.
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        // Yields null, not an empty list, when nothing matches.
        return convertToList(searchHits, entityClass);
    }

    @Override
    public <T> List<T> query2(QueryBuilder queryBuilder, int index, int pageSize, Class<T> entityClass) throws Exception {
        if (index < 0) {
            throw new BizException("index cannot less 0");
        }

        // The entity must be resolvable by EntityHelper. A table named t_order gives
        // index_t_order, plus any prefix.
        SearchRequest searchRequest = new SearchRequest(getIdx2(entityClass));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.from(index);
        searchSourceBuilder.size(pageSize);
        searchRequest.source(searchSourceBuilder);

        if (log.isDebugEnabled()) {
            log.debug("query cahce, param:{}", searchSourceBuilder.toString());
        }

        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        return convertToList2(searchHits, entityClass);
    }

    /**
     * 根据索引名称列表及条件查询分页列表数据
     * 可设置分页参数
     *
     * @param queryBuilder 查询条件
     * @param index        分页起始数量，如：index*pageSize
     * @param pageSize     分页条数，如：每页100条
     */
    @Override
    public <T> PageList<T> queryForPage(QueryBuilder queryBuilder, int index, int pageSize, Class<T> entityClass, String... indexNames) throws Exception {
        // A null sort leaves the results in the server's default order.
        return queryForPage(queryBuilder, index, pageSize, null, entityClass, indexNames);
    }

    /**
     * 根据索引名称列表及条件查询分页列表数据并排序
     * 可设置分页参数
     *
     * @param queryBuilder 查询条件
     * @param index        分页起始数量，如：index*pageSize
     * @param pageSize     分页条数，如：每页100条
     * @param sortBuilder  排序方案
     * @param entityClass  结果实体类
     * @param indexNames   索引名称数组
     */
    @Override
    public <T> PageList<T> queryForPage(QueryBuilder queryBuilder, int index, int pageSize, FieldSortBuilder sortBuilder, Class<T> entityClass, String... indexNames) throws Exception {
        if (index < 0) {
            throw new BizException("index cannot less 0");
        }

        // Each name is prefixed separately, and several names are searched together in one
        // request.
        SearchRequest searchRequest = new SearchRequest(getIdx(indexNames));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        if (sortBuilder != null) {
            searchSourceBuilder.sort(sortBuilder);
        }
        searchSourceBuilder.from(index);
        searchSourceBuilder.size(pageSize);
        searchRequest.source(searchSourceBuilder);

        if (log.isDebugEnabled()) {
            log.debug("query cahce, param:{}", searchSourceBuilder.toString());
        }

        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();

        // With index 200 and pageSize 100 the page reports currentPage 2, and totalElements counts
        // every match of the query, not just this page.
        PageList<T> pageList = new PageList<T>();
        // The list is null when the page has no hits.
        pageList.setList(convertToList(searchHits, entityClass));
        // currentPage is the zero-based page the offset falls in: offset divided by pageSize.
        pageList.setCurrentPage(pageSize == 0 ? 0 : index / pageSize);
        pageList.setPageSize(pageSize);
        pageList.setTotalElements(searchResponse.getHits().getTotalHits().value);

        return pageList;
    }

    @Override
    public <T> List<T> queryByIndex(QueryBuilder queryBuilder, int pageSize, Class<T> entityClass, String... indexNames) throws Exception {
        SearchRequest searchRequest = new SearchRequest(getIdx(indexNames));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // The offset is always the configured default, so only the pageSize hits after it can be
        // fetched.
        searchSourceBuilder.from(elasticsearchProperties.getIndex());
        searchSourceBuilder.size(pageSize);
        searchRequest.source(searchSourceBuilder);

        if (log.isDebugEnabled()) {
            log.debug("query cahce, param:{}", searchSourceBuilder.toString());
        }

        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        return convertToList(searchHits, entityClass);
    }

    @Override
    public <T> List<T> queryForList(QueryBuilder queryBuilder, Class<T> entityClass, FieldSortBuilder sortBuilder, String... indexNames) throws Exception {
        SearchRequest searchRequest = new SearchRequest(getIdx(indexNames));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        if (sortBuilder != null) {
            searchSourceBuilder.sort(sortBuilder);
        }
        // Offset and size both come from configuration, so the list holds at most the configured
        // page size of hits.
        searchSourceBuilder.from(elasticsearchProperties.getIndex());
        searchSourceBuilder.size(elasticsearchProperties.getPageSize());
        searchRequest.source(searchSourceBuilder);
        if (log.isDebugEnabled()) {
            log.debug("query cahce, param:{}", searchSourceBuilder.toString());
        }

        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        return convertToList(searchHits, entityClass);
    }

    @Override
    public <T> List<T> queryForList(QueryBuilder queryBuilder, Class<T> entityClass, String... indexNames) throws Exception {
        return queryForList(queryBuilder, entityClass, null, indexNames);
    }

    @Override
    public <T> T getByBId(String bid, Class<T> clazz) throws Exception {
        // Uses the same class-name index rule as query. The term query on the bid field matches
        // only the exact value.
        String indexname = getIdx(clazz);
        if (StringUtils.isEmpty(bid))
            throw new Exception("bid cannot be empty");
        SearchRequest searchRequest = new SearchRequest(indexname);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        QueryBuilder builder = QueryBuilders.termQuery("bid", bid);
        searchSourceBuilder.query(builder);
        searchRequest.source(searchSourceBuilder);
        if (log.isDebugEnabled()) {
            log.debug("query cahce, param:{}", searchSourceBuilder.toString());
        }

        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        // Only the first hit is mapped; if several documents share the bid, the search order
        // decides which is returned.
        if (searchResponse.getHits() != null && searchResponse.getHits().getHits().length > 0) {
            // The class-named index holds snake_case keys, as query reads them.
            return mapToJavaBean(searchResponse.getHits().getHits()[0], clazz);
        } else {
            // No match yields null rather than an exception.
            return null;
        }
    }

    /**
     * Check-then-put: two threads that miss at the same moment may each build an accessor.
     * putIfAbsent keeps the first one stored, while each caller returns the accessor it built.
     */
    public MethodAccess get(Class clazz) {
        if (localCache.containsKey(clazz)) {
            return localCache.get(clazz);
        }
        MethodAccess methodAccess = MethodAccess.get(clazz);
        localCache.putIfAbsent(clazz, methodAccess);
        return methodAccess;
    }

    /**
     * Kryo bytes of a freshly constructed instance per class, used by getInstance as a template.
     */
    private static Map<Class, byte[]> instanceMap = new ConcurrentHashMap<>();

    private <T> String getIdx(Class<T> entityClass) {
        // The whole simple name is lowercased with no underscores, unlike the field-to-column
        // rule. A blank or null prefix leaves the name unprefixed.
        String idx = "index_" + entityClass.getSimpleName().toLowerCase();
        if (StringUtils.isNotBlank(routeProperties.getPrefix())) {
            return routeProperties.getPrefix().concat("_").concat(idx);
        }
        return idx;
    }

    private <T> String getIdx2(Class<T> entityClass) {
        EntityTable entityTable = EntityHelper.getEntityTable(entityClass);
        // The mapped table name is used as is, so its case and underscores pass straight into the
        // index name.
        String idx = "index_" + entityTable.getName();
        if (StringUtils.isNotBlank(routeProperties.getPrefix())) {
            return routeProperties.getPrefix().concat("_").concat(idx);
        }
        return idx;
    }

    public String[] getIdx(String... idxs) {
        // A blank prefix returns the caller's own array. Otherwise a new array is built, e.g.
        // prefix dev turns {a, b} into {dev_a, dev_b}.
        if (StringUtils.isBlank(routeProperties.getPrefix())) {
            return idxs;
        }
        String[] arr = new String[idxs.length];
        for (int i = 0; i < idxs.length; i++) {
            arr[i] = routeProperties.getPrefix().concat("_").concat(idxs[i]);
        }
        return arr;
    }

    private <T> List<T> convertToList(SearchHit[] searchHits, Class<T> entityClass) {
        long start = System.currentTimeMillis();
        // An empty hits array returns null before any reflection work.
        if (searchHits.length <= 0) {
            return null;
        }

        MethodAccess methodAccess = get(entityClass);

        List<T> resultList = new ArrayList<>();
        for (SearchHit searchHit : searchHits) {
            // Hits are mapped one at a time, so a single bad hit ends the whole call with the
            // exception mapToJavaBean rethrows.
            resultList.add(mapToJavaBean(searchHit, entityClass));
        }

        if (log.isDebugEnabled()) {
            log.info("convert data, duration:{}", System.currentTimeMillis() - start);
        }
        return resultList;
    }

    private <T> List<T> convertToList2(SearchHit[] searchHits, Class<T> entityClass) {
        long start = System.currentTimeMillis();
        if (searchHits.length <= 0) {
            return null;
        }

        // The table mapping and accessor are looked up once per call, not once per hit.
        EntityTable entityTable = EntityHelper.getEntityTable(entityClass);
        Map<String, EntityColumn> propertyMap = entityTable.getPropertyMap();

        MethodAccess methodAccess = get(entityClass);

        List<T> resultList = new ArrayList<>();
        for (SearchHit searchHit : searchHits) {
            resultList.add(convertToModel(methodAccess, propertyMap, searchHit, entityClass));
        }

        if (log.isDebugEnabled()) {
            log.info("convert data, duration:{}", System.currentTimeMillis() - start);
        }
        return resultList;
    }

    private <T> T mapToJavaBean(SearchHit searchHit, Class<T> clazz) {
        // The source JSON becomes a map keyed by stored column names.
        Map<String, Object> map = JsonUtil.toMap(searchHit.getSourceAsString());
        if (log.isDebugEnabled()) {
            log.info("convert before ,data:{}", map);
        }
        T instance = null;
        try {
            // The class needs a no-argument constructor. Fields are chosen by their exact declared
            // type name, so primitive fields such as int and any type not listed below keep their
            // constructor values.
            instance = ReflectUtil.newInstance(clazz);
            Field[] fields = ReflectUtil.getFields(clazz);
            for (Field field : fields) {
                String key = field.getName();
                String esColumnName = getEsColumnName(key);
                Object value = map.get(esColumnName);
                // A field is set only when its snake_case key exists and holds a non-null value.
                if (map.containsKey(esColumnName) && value != null) {
                    String typeName = field.getType().getTypeName();
                    if ("java.lang.Integer".equals(typeName)) {
                        // Numbers are parsed from their text form, so the stored value must print
                        // as a plain integer.
                        ReflectUtil.setFieldValue(instance, field, Integer.parseInt(value.toString()));
                    } else if ("java.lang.Long".equals(typeName)) {
                        ReflectUtil.setFieldValue(instance, field, Long.parseLong(value.toString()));
                    } else if ("java.util.Date".equals(typeName)) {
                        String val = value.toString();
                        // Stored dates are epoch seconds, and multiplying by 1000 gives the
                        // milliseconds the converter takes, e.g. 86400 becomes 86400000, one day
                        // after the epoch.
                        ReflectUtil.setFieldValue(instance, field, DateTimeConverterUtil.toDate(Long.parseLong(val) * 1000));
                    } else if ("java.time.LocalDateTime".equals(typeName)) {
                        String val = value.toString();
                        ReflectUtil.setFieldValue(instance, field, DateTimeConverterUtil.toLocalDateTime(Long.parseLong(val) * 1000));
                    } else if ("java.time.LocalDate".equals(typeName)) {
                        String val = value.toString();
                        ReflectUtil.setFieldValue(instance, field, DateTimeConverterUtil.toLocalDate(Long.parseLong(val) * 1000));
                    } else if ("java.time.LocalTime".equals(typeName)) {
                        String val = value.toString();
                        // A string the validator accepts is parsed as a clock time. Anything else
                        // is read as epoch seconds and reduced to its time of day.
                        if (ValidatorUtils.validatorDateUtils(val)) {
                            if (StringUtils.countMatches(val, ":") == 2) {
                                ReflectUtil.setFieldValue(instance, field, LocalTime.parse(val, DateTimeFormatterUtil.HH_MM_SS_FMT));
                            } else {
                                // A value with one colon has no seconds, so 08:30 is parsed as
                                // 08:30:00.
                                ReflectUtil.setFieldValue(instance, field, LocalTime.parse(val + ":00", DateTimeFormatterUtil.HH_MM_SS_FMT));
                            }
                        } else {
                            ReflectUtil.setFieldValue(instance, field, DateTimeConverterUtil.toLocalDateTime(Long.parseLong(val) * 1000).toLocalTime());
                        }
                    } else if ("java.lang.String".equals(typeName)) {
                        ReflectUtil.setFieldValue(instance, field, value.toString());
                    } else if ("java.math.BigDecimal".equals(typeName)) {
                        // Built from the text form, so the decimal keeps the digits as printed.
                        ReflectUtil.setFieldValue(instance, field, new BigDecimal(value.toString()));
                    } else if ("java.lang.Float".equals(typeName)) {
                        ReflectUtil.setFieldValue(instance, field, Float.parseFloat(value.toString()));
                    } else if ("java.lang.Double".equals(typeName)) {
                        ReflectUtil.setFieldValue(instance, field, Double.parseDouble(value.toString()));
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a parse error, is logged and rethrown, so the return below
            // runs only when every field succeeded.
            log.error(ExceptionUtils.getStackTrace(ex));
            ExceptionUtils.rethrow(ex);
        }
        return instance;
    }

    // camelCase field name -> snake_case ES column name
    private String getEsColumnName(String entityColumnName) {
        // Each ASCII capital becomes an underscore plus its lowercase letter, e.g. createTime
        // gives create_time. A leading capital yields a leading underscore, and digits and other
        // characters are copied unchanged.
        StringBuffer esColumnName = new StringBuffer();
        char[] c = entityColumnName.toCharArray();
        for (int i = 0; i < entityColumnName.length(); i++) {
            if (c[i] >= 'A' && c[i] <= 'Z') {
                esColumnName.append("_" + String.valueOf(c[i]).toLowerCase());
            } else {
                esColumnName.append(c[i]);
            }
        }
        return esColumnName.toString();
    }

    private <T> T convertToModel(MethodAccess methodAccess, Map<String, EntityColumn> propertyMap, SearchHit searchHit, Class<T> entityClass) {
        Map<String, Object> result = JsonUtil.toMap(searchHit.getSourceAsString());
        if (log.isDebugEnabled()) {
            log.info("convert before ,data:{}", result);
        }

        // Starts from a copy of the class template, so properties without a setter keep the values
        // the constructor gave them.
        T instance = getInstance(entityClass);

        // Each writable property gets the value stored under its exact name, converted to the
        // property's type; an absent key sets null, but leaves a primitive at its default.
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(instance.getClass());
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            for (PropertyDescriptor property : propertyDescriptors) {
                Method setter = property.getWriteMethod();
                // Read-only properties, including the class property every bean exposes, have no
                // setter and are skipped.
                if (setter != null) {
                    // Hutool's Convert turns the raw JSON value into the property type, e.g. the
                    // string "12" into Integer 12 for an Integer property.
                    Object value = Convert.convert(property.getPropertyType(), result.get(property.getName()));
                    if (value != null || !property.getPropertyType().isPrimitive()) {
                        setter.invoke(instance, value);
                    }
                }
            }
        } catch (IntrospectionException e) {
            // Reflection failures are printed and rethrown, so callers never receive a partly set
            // instance from this path.
            e.printStackTrace();
            ExceptionUtils.rethrow(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ExceptionUtils.rethrow(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ExceptionUtils.rethrow(e);
        }

        return instance;
    }

    // new instances are cloned from a cached Kryo-serialized template per class
    private <T> T getInstance(Class<T> entityClass) {
        T instance = null;
        try {
            // containsKey and then get read the shared map without a lock. The first call for a
            // class constructs through ReflectASM and stores the bytes; later calls deserialize
            // them into a new object.
            if (instanceMap.containsKey(entityClass)) {
                instance = KryoSerialization.deserialize(instanceMap.get(entityClass));
            } else {
                ConstructorAccess<T> constructorAccess = ConstructorAccess.get(entityClass);
                instance = constructorAccess.newInstance();
                instanceMap.put(entityClass, KryoSerialization.serialize(instance));
            }
        } catch (Exception e) {
            // If Kryo fails, the instance is constructed directly and the template is overwritten.
            // A failure inside this handler is not caught and reaches the caller.
            log.error(ExceptionUtils.getStackTrace(e));
            ConstructorAccess<T> constructorAccess = ConstructorAccess.get(entityClass);
            instance = constructorAccess.newInstance();
            instanceMap.put(entityClass, KryoSerialization.serialize(instance));
        }
        // Each call returns a distinct object, so callers may fill it without affecting the cached
        // template.
        return instance;
    }
}
