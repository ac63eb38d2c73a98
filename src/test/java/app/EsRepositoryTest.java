/*
 * Starts a single Elasticsearch node inside the JVM, boots a Spring application pointed at its
 * HTTP port with index prefix "p", seeds a few indexes, and then checks what each EsRepository
 * read method returns. The node, context and repository are static, set once in start and shared
 * by every test, so tests only read the seeded documents and must not change them. Seeding
 * refreshes each write before returning, so every test sees all documents at once. stop closes the
 * context before the node.
 */
package app;

import com.drararix.commons.ex.BizException;
import com.drararix.framework.es.config.RouteProperties;
import com.drararix.framework.es.repository.EsRepository;
import com.drararix.framework.es.route.IndexRoute;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Table;

import lombok.Data;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.zxp.esclientrhl.repository.PageList;

import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Runs the library as an application gets it, against an Elasticsearch node started in this JVM.
 */
class EsRepositoryTest {

    /**
     * Written as seconds into several date and time fields; the assertions expect Date millis of
     * 1700000000 * 1000 = 1700000000000, so the repository reads these values as seconds.
     */
    private static final long EPOCH_SECONDS = 1700000000L;

    private static Node node;

    private static ConfigurableApplicationContext context;

    private static EsRepository repository;

    /**
     * Gives Spring Boot an application class, so auto-configuration, including the library's, runs
     * as it would in a real application.
     */
    @SpringBootApplication
    static class TestApplication {
    }

    /**
     * Node's protected constructor is used so the Netty4 plugin can be loaded, which gives the
     * node the HTTP transport the REST client talks to.
     */
    static class TestNode extends Node {
        TestNode(Environment environment) {
            super(environment, Collections.singletonList(Netty4Plugin.class), true);
        }
    }

    /**
     * Each field is stored under a snake_case key (opened_at, shop_name) and the test expects it
     * to come back on the camelCase field, converted to that field's type.
     */
    @Data
    public static class Shop {
        private Integer stock;
        private Long visits;
        private Date openedAt;
        private LocalDateTime updatedAt;
        private LocalDate foundedOn;
        private LocalTime opensAt;
        private LocalTime closesAt;
        private LocalTime lastOrderAt;
        private String shopName;
        private BigDecimal price;
        private Float rating;
        private Double area;
    }

    @Data
    public static class Item {
        private Integer seq;
    }

    @Data
    @Table(name = "t_order")
    public static class Order {
        private String bid;
        private String itemTitle;
        private Long qty;
        /**
         * Primitive and absent from the indexed order, so it must stay 0 rather than fail the
         * read.
         */
        private int rank;
    }

    @BeforeAll
    static void start() throws Exception {
        // Port ranges let the node take a free port, and the disk threshold is off so shards are
        // allocated even on an almost full disk.
        Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("es-home").toString())
                .put("discovery.type", "single-node")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("network.host", "127.0.0.1")
                .put("http.port", "19200-19299")
                .put("transport.port", "19300-19399")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        node = new TestNode(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "test-node"));
        node.start();
        // The node chose its HTTP port from the range, so the bound port is read back after start.
        int port = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();

        // elasticsearch.enabled switches the library on, and prefix "p" makes the logical name
        // "items" read p_items.
        context = new SpringApplicationBuilder(TestApplication.class)
                .run("--elasticsearch.enabled=true", "--elasticsearch.host=127.0.0.1:" + port, "--elasticsearch.indexs.prefix=p");
        repository = context.getBean(EsRepository.class);
        // Must run before query2 or getByBId, which look up Order's table name.
        EntityHelper.initEntityNameMap(Order.class, new Config());

        Map<String, Object> shop = new HashMap<>();
        shop.put("stock", 5);
        shop.put("visits", 12345678901L);
        shop.put("opened_at", EPOCH_SECONDS);
        shop.put("updated_at", EPOCH_SECONDS);
        shop.put("founded_on", EPOCH_SECONDS);
        // opens_at and closes_at hold clock strings while last_order_at holds epoch seconds, so
        // both inputs to a LocalTime field are covered.
        shop.put("opens_at", "07:30");
        shop.put("closes_at", "13:15:20");
        shop.put("last_order_at", EPOCH_SECONDS);
        shop.put("shop_name", "corner");
        shop.put("price", "19.90");
        shop.put("rating", 4.5);
        shop.put("area", 80.25);
        index("p_index_shop", shop);
        // A second, sparse shop gives matchAll two hits, so the paged query below can return fewer
        // than all of them.
        index("p_index_shop", Collections.singletonMap("stock", 6));
        for (int seq = 1; seq <= 3; seq++) {
            index("p_items", Collections.singletonMap("seq", seq));
        }
        // seq 4 is kept in a separate index so that queries naming "items" only see 1 to 3 and
        // queries naming both see all four.
        index("p_items2", Collections.singletonMap("seq", 4));
        // The same order is stored twice: under the camelCase key itemTitle in the table-named
        // index, and under item_title in the class-named index.
        Map<String, Object> order = new HashMap<>();
        order.put("bid", "b1");
        order.put("qty", 3);
        order.put("itemTitle", "pen");
        index("p_index_t_order", order);
        // Removing the camelCase key first leaves the second document with only the snake_case
        // title.
        order.remove("itemTitle");
        order.put("item_title", "pen");
        index("p_index_order", order);
    }

    private static void index(String index, Map<String, ?> source) throws Exception {
        // RefreshPolicy.IMMEDIATE makes the document searchable before the call returns; without
        // it a query could miss freshly seeded data.
        context.getBean(RestHighLevelClient.class).index(new IndexRequest(index).source(source)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    @AfterAll
    static void stop() throws Exception {
        context.close();
        node.close();
    }

    private static List<Integer> seqs(List<Item> items) {
        return items.stream().map(Item::getSeq).collect(Collectors.toList());
    }

    @Test
    void autoConfigurationNeedsTheProperty() {
        assertThat(context.getBean(IndexRoute.class)).isNotNull();
        assertThat(context.getBean(RouteProperties.class).getPrefix()).isEqualTo("p");
        // Without elasticsearch.enabled neither bean may exist; try-with-resources closes this
        // second context.
        try (ConfigurableApplicationContext disabled = new SpringApplicationBuilder(TestApplication.class).run()) {
            assertThat(disabled.getBeansOfType(EsRepository.class)).isEmpty();
            assertThat(disabled.getBeansOfType(IndexRoute.class)).isEmpty();
        }
    }

    @Test
    void queryMapsSnakeCaseKeysOntoFields() throws Exception {
        assertThat(repository.query(QueryBuilders.matchAllQuery(), Shop.class)).hasSize(2);
        assertThat(repository.query(QueryBuilders.matchAllQuery(), 1, 1, Shop.class)).hasSize(1);

        // visits, 12345678901, is above Integer.MAX_VALUE, so it checks the read keeps the full
        // long.
        Shop shop = repository.query(QueryBuilders.termQuery("stock", 5), 0, 10, Shop.class).get(0);
        assertThat(shop.getVisits()).isEqualTo(12345678901L);
        assertThat(shop.getOpenedAt().getTime()).isEqualTo(EPOCH_SECONDS * 1000);
        // A LocalDateTime is read in the default zone, so converting back through that zone must
        // give the stored seconds.
        assertThat(shop.getUpdatedAt().atZone(ZoneId.systemDefault()).toEpochSecond()).isEqualTo(EPOCH_SECONDS);
        assertThat(shop.getFoundedOn()).isEqualTo(shop.getUpdatedAt().toLocalDate());
        assertThat(shop.getOpensAt()).isEqualTo(LocalTime.of(7, 30));
        assertThat(shop.getClosesAt()).isEqualTo(LocalTime.of(13, 15, 20));
        // last_order_at holds the same seconds as updated_at, so its LocalTime must be updatedAt's
        // time of day.
        assertThat(shop.getLastOrderAt()).isEqualTo(shop.getUpdatedAt().toLocalTime());
        assertThat(shop.getShopName()).isEqualTo("corner");
        assertThat(shop.getPrice()).isEqualTo(new BigDecimal("19.90"));
        assertThat(shop.getRating()).isEqualTo(4.5f);
        assertThat(shop.getArea()).isEqualTo(80.25);

        // No hit gives null, not an empty list, and a negative offset is rejected with
        // BizException.
        assertThat(repository.query(QueryBuilders.termQuery("stock", 7), Shop.class)).isNull();
        assertThatThrownBy(() -> repository.query(QueryBuilders.matchAllQuery(), -1, 10, Shop.class))
                .isInstanceOf(BizException.class);
    }

    @Test
    void query2ReadsTheTableIndexThroughSetters() throws Exception {
        Order order = repository.query2(QueryBuilders.matchAllQuery(), 0, 10, Order.class).get(0);
        assertThat(order.getItemTitle()).isEqualTo("pen");
        // qty was indexed as the int 3 and must widen to the Long field.
        assertThat(order.getQty()).isEqualTo(3L);
        assertThat(order.getRank()).isZero();
    }

    @Test
    void queryForPageReturnsOnePage() throws Exception {
        // Sorted ascending, seq 1, 2, 3; page 1 of size 1 holds only seq 2.
        PageList<Item> page = repository.queryForPage(QueryBuilders.matchAllQuery(), 1, 1,
                SortBuilders.fieldSort("seq").order(SortOrder.ASC), Item.class, "items");
        assertThat(seqs(page.getList())).containsExactly(2);
        assertThat(page.getCurrentPage()).isEqualTo(1);
        assertThat(page.getPageSize()).isEqualTo(1);
        // The total counts every hit in p_items, not only those on the page.
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(repository.queryForPage(QueryBuilders.matchAllQuery(), 0, 10, Item.class, "items").getList()).hasSize(3);
    }

    @Test
    void queryForListAndQueryByIndexSpanNamedIndexes() throws Exception {
        // Naming both indexes merges their hits before sorting, so descending order runs 4, 3, 2,
        // 1 across p_items and p_items2.
        assertThat(seqs(repository.queryForList(QueryBuilders.matchAllQuery(), Item.class,
                SortBuilders.fieldSort("seq").order(SortOrder.DESC), "items", "items2"))).containsExactly(4, 3, 2, 1);
        assertThat(repository.queryForList(QueryBuilders.matchAllQuery(), Item.class, "items", "items2")).hasSize(4);
        // The number caps the hits from both indexes together, here 2 of the 4.
        assertThat(repository.queryByIndex(QueryBuilders.matchAllQuery(), 2, Item.class, "items", "items2")).hasSize(2);
    }

    @Test
    void getByBIdFindsTheMatchingEntity() throws Exception {
        Order order = repository.getByBId("b1", Order.class);
        assertThat(order.getItemTitle()).isEqualTo("pen");
        assertThat(order.getQty()).isEqualTo(3L);
        // An unknown bid gives null, while an empty bid throws with the message below.
        assertThat(repository.getByBId("b2", Order.class)).isNull();
        assertThatThrownBy(() -> repository.getByBId("", Order.class)).hasMessage("bid cannot be empty");
    }
}
