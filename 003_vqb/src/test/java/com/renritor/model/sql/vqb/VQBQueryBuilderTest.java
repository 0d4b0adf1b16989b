/*
 * Exercises the visual query builder round trip over the tables of VQBTestDatabase. load parses
 * SQL into a VQBQueryInfo and builds a VQBDiagram whose entities and joins carry the parsed
 * JSqlParser Table and Join as user data, and refreshed gives the statement text after edits. The
 * tests cover parsing of aliases, checked columns and joins written with ON or as WHERE
 * equalities, and rejection of what is not a plain select. They also cover VQBQueryGenerator
 * rebuilding SQL from the diagram alone, the VQBUtils edits that change the statement through the
 * diagram, and saving to a map.
 */
package com.renritor.model.sql.vqb;

import com.renritor.model.sql.vqb.builder.VQBQueryGenerator;
import com.renritor.model.sql.vqb.builder.VQBQueryInfo;
import com.renritor.model.sql.vqb.builder.VQBQueryParser;
import com.renritor.model.sql.vqb.model.ERDJoin;
import com.renritor.model.sql.vqb.model.VQBDiagram;
import com.renritor.model.sql.vqb.model.VQBJoinType;
import com.renritor.model.sql.vqb.model.VQBUtils;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.schema.Table;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.erd.ERDAssociation;
import org.jkiss.dbeaver.model.erd.ERDContext;
import org.jkiss.dbeaver.model.erd.ERDEntity;
import org.jkiss.dbeaver.model.erd.ERDEntityAttribute;
import org.jkiss.dbeaver.model.erd.ERDUtils;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static com.renritor.model.sql.vqb.VQBTestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

class VQBQueryBuilderTest {
    /**
     * One query with three aliased tables, a column alias, two ON joins, a WHERE and an ORDER BY
     * covers most parsing paths.
     */
    private static final String STAR_QUERY = "SELECT o.total, c.name AS customer, i.product FROM orders o "
        + "JOIN customers c ON o.customer_id = c.id JOIN order_items i ON i.order_id = o.id WHERE o.total > 10 ORDER BY c.name";

    /**
     * Names of the checked attributes, in attribute order.
     */
    private static List<String> checked(ERDEntity entity) {
        return entity.getCheckedAttributes().stream().map(ERDEntityAttribute::getName).toList();
    }

    /**
     * First ERDJoin on the entity; plain ERDAssociation objects from foreign keys are skipped, and
     * the call throws if there is no join.
     */
    private static ERDJoin join(ERDEntity entity) {
        return entity.getAssociations().stream().filter(a -> a instanceof ERDJoin).map(a -> (ERDJoin) a).findFirst().orElseThrow();
    }

    @Test
    void loadsEntitiesAliasesColumnsAndJoins() throws Exception {
        Loaded loaded = load(STAR_QUERY);
        assertEquals(3, loaded.diagram().getEntities().size());
        ERDEntity orders = loaded.entity("o");
        ERDEntity customers = loaded.entity("c");
        assertTrue(orders.isPrimary());
        // Only select-list columns are checked; customer_id, used only in the join, is not.
        assertEquals(List.of("total"), checked(orders));
        // The alias from "c.name AS customer" lands on customers' name attribute.
        assertEquals("customer", customers.getAttributes().get(1).getAlias());

        // The join is stored on the joined table and points to orders; its source attributes come
        // from customers and its targets from orders, whichever side the ON writes first.
        ERDJoin customerJoin = join(customers);
        assertSame(orders, customerJoin.getTargetEntity());
        assertEquals("id", customerJoin.getSourceAttributes().getFirst().getName());
        assertEquals("customer_id", customerJoin.getTargetAttributes().getFirst().getName());
        // The user data is the same Join instance as in the parsed statement, so setting a join
        // type on it changes the SQL.
        assertSame(loaded.info().getPlainSelect().getJoins().getFirst(), customerJoin.getUserData());
        assertTrue(orders.getAssociations().stream().anyMatch(a -> !(a instanceof ERDJoin) && a.getTargetEntity() == customers),
            "the foreign key between tables on the diagram is added as a model relation");

        // An attribute is hidden only when it is neither checked nor used by a join.
        assertTrue(customers.getAttributes().get(2).isHidden(), "city is neither checked nor joined");
        assertFalse(orders.getAttributes().get(1).isHidden(), "customer_id is used by a join");
    }

    @Test
    void loadsJoinFromWhereEqualityOfCommaJoin() throws Exception {
        // With comma-joined tables, the WHERE equality becomes a join and is recorded as excluded,
        // while o.total > 5 stays a filter.
        Loaded loaded = load("SELECT o.id, c.city FROM orders o, customers c WHERE o.customer_id = c.id AND o.total > 5");
        ERDJoin join = join(loaded.entity("c"));
        assertEquals("id", join.getSourceAttributes().getFirst().getName());
        assertEquals("customer_id", join.getTargetAttributes().getFirst().getName());
        PlainSelect select = loaded.info().getPlainSelect();
        assertTrue(loaded.info().isConditionExcluded(((net.sf.jsqlparser.expression.BinaryExpression) select.getWhere()).getLeftExpression()));

        // An equality wrapped in parentheses is recognized as a join too.
        ERDJoin parenthesed = join(load("SELECT o.id, c.city FROM orders o, customers c WHERE (o.customer_id = c.id)").entity("c"));
        assertEquals("customer_id", parenthesed.getTargetAttributes().getFirst().getName());
    }

    @Test
    void rejectsWhatIsNotAPlainSelectOrNotInTheDatabase() {
        assertEquals("Can't find table 'missing' in the database",
            assertThrows(DBException.class, () -> load("SELECT * FROM missing")).getMessage());
        assertTrue(assertThrows(DBException.class, () -> load("SELECT id FROM orders UNION SELECT id FROM customers"))
            .getMessage().startsWith("Query is not a plain select"));
    }

    @Test
    void updateDiagramRechecksColumnsOfEditedQuery() throws Exception {
        Loaded loaded = load(STAR_QUERY);
        VQBQueryInfo edited = info("SELECT o.created, c.city FROM orders o JOIN customers c ON o.customer_id = c.id");
        // Updating an existing diagram resets the checks to the edited query's columns, leaving
        // order_items with none checked.
        new VQBQueryParser(edited).updateDiagramFromQuery(MONITOR, loaded.diagram());
        assertEquals(List.of("created"), checked(loaded.entity("o")));
        assertEquals(List.of("city"), checked(loaded.entity("c")));
        assertEquals(List.of(), checked(loaded.entity("i")));
    }

    /**
     * The generator works from the diagram alone; its text is parsed again so the assertions
     * compare JSqlParser renderings.
     */
    private static PlainSelect generate(Loaded loaded) throws Exception {
        return (PlainSelect) CCJSqlParserUtil.parse(new VQBQueryGenerator(DATA_SOURCE).generateQueryFromDiagram(MONITOR, loaded.diagram()).getText());
    }

    @Test
    void generatesSqlWithTheSameColumnsAndJoins() throws Exception {
        Loaded loaded = load(STAR_QUERY);
        PlainSelect generated = generate(loaded);
        // Select items are ordered differently from the original, the alias customer is not
        // carried over, and tables come qualified with schema main.
        assertEquals(List.of("c.name", "o.total", "i.product"), generated.getSelectItems().stream().map(SelectItem::toString).toList());
        assertEquals("main.orders o", generated.getFromItem().toString());
        assertEquals(List.of("JOIN main.customers c ON c.id = o.customer_id", "JOIN main.order_items i ON i.order_id = o.id"),
            generated.getJoins().stream().map(Join::toString).toList());

        ERDEntity customers = loaded.entity("c");
        // The ERDJoin is kept in no variable; constructing it is enough to attach it. It adds
        // customers.city = orders.created (attributes 2 and 3) beside the existing join.
        new ERDJoin(customers, loaded.entity("o"), false).addCondition(customers.getAttributes().get(2), loaded.entity("o").getAttributes().get(3));
        // Both joins between c and o become one JOIN whose conditions are joined with AND.
        assertEquals(List.of("JOIN main.customers c ON c.id = o.customer_id AND c.city = o.created", "JOIN main.order_items i ON i.order_id = o.id"),
            generate(loaded).getJoins().stream().map(Join::toString).toList(), "two joins to one table make one JOIN");
    }

    @Test
    void diagramEditsRewriteTheQuery() throws Exception {
        Loaded loaded = load(STAR_QUERY);
        ERDEntity items = loaded.entity("i");
        VQBJoinType.LEFT.setJoinType((Join) join(items).getUserData());
        assertTrue(loaded.refreshed().contains("LEFT JOIN order_items i ON i.order_id = o.id"));
        // SIMPLE turns the customers join into a comma item in FROM, while the LEFT JOIN to items
        // remains.
        VQBJoinType.SIMPLE.setJoinType((Join) join(loaded.entity("c")).getUserData());
        assertTrue(loaded.refreshed().contains("FROM orders o, customers c LEFT JOIN"));

        // With true, customers is taken out of the query: its column, join and the ORDER BY on
        // c.name go, and the WHERE on orders stays.
        VQBUtils.handleEntityChange(loaded.diagram(), loaded.info(), loaded.entity("c"), true, loaded.preferences());
        assertEquals("SELECT o.total, i.product FROM orders o LEFT JOIN order_items i ON i.order_id = o.id WHERE o.total > 10",
            loaded.refreshed());

        // Deleting the items join removes it from both the diagram and the statement, so no JOIN
        // text is left.
        VQBUtils.deleteJoin(loaded.diagram(), join(items), loaded.info().getPlainSelect());
        assertTrue(items.getAssociations().stream().noneMatch(a -> a instanceof ERDJoin));
        assertFalse(loaded.refreshed().contains("JOIN"));

        Loaded referenced = load(STAR_QUERY);
        ERDEntity customers = referenced.entity("c");
        // On a fresh load, deleting the customers join drops its JOIN clause but keeps the
        // foreign-key reference from orders.
        VQBUtils.deleteJoin(referenced.diagram(), join(customers), referenced.info().getPlainSelect());
        assertTrue(referenced.refreshed().contains("FROM orders o JOIN order_items i ON i.order_id = o.id WHERE"));
        assertEquals(1, customers.getReferences().size(), "the foreign key from orders is no join and stays");
    }

    @Test
    void addedTableJoinsByCommaAndEditedConditionsReachTheJoin() throws Exception {
        Loaded loaded = load("SELECT o.total FROM orders o");
        // The entity is made from the catalog table with a new, unaliased Table, added to the
        // diagram, then brought into the statement with false, which appends it to FROM after a
        // comma.
        ERDEntity customers = ERDUtils.makeEntityFromObject(MONITOR, loaded.diagram(), List.of(),
            DATA_SOURCE.getSchema("main").getTable("customers"), new Table("customers"));
        loaded.diagram().addEntity(customers, true);
        VQBUtils.handleEntityChange(loaded.diagram(), loaded.info(), customers, false, loaded.preferences());
        assertEquals("SELECT o.total FROM orders o, customers", loaded.refreshed());

        // The entity's first reference is the join created for it, which has no condition yet.
        ERDJoin join = (ERDJoin) customers.getReferences().getFirst();
        // Orders attribute 1 is customer_id and customers attribute 0 is id, giving o.customer_id
        // = customers.id.
        join.addCondition(loaded.entity("o").getAttributes().get(1), customers.getAttributes().getFirst());
        Join statementJoin = (Join) join.getUserData();
        VQBJoinType.INNER.setJoinType(statementJoin);
        // After the type change, updateStatementJoin writes the join's conditions into the Join's
        // ON.
        join.updateStatementJoin(statementJoin);
        assertEquals("SELECT o.total FROM orders o INNER JOIN customers ON o.customer_id = customers.id", loaded.refreshed());
    }

    @Test
    void renamingAnAliasUpdatesEveryColumnUsingIt() throws Exception {
        Loaded loaded = load(STAR_QUERY);
        Table customersTable = (Table) loaded.entity("c").getUserData();
        // Renaming the alias rewrites every column qualified by c, in the select list, the ON and
        // the ORDER BY, and leaves other aliases alone.
        VQBUtils.updateTableAlias(loaded.info(), customersTable, new Alias("cu", false));
        assertEquals("SELECT o.total, cu.name AS customer, i.product FROM orders o JOIN customers cu ON o.customer_id = cu.id "
            + "JOIN order_items i ON i.order_id = o.id WHERE o.total > 10 ORDER BY cu.name", loaded.refreshed());
    }

    @Test
    void groupingEdits() throws Exception {
        Loaded loaded = load("SELECT c.city, c.name FROM customers c GROUP BY c.city, c.name");
        PlainSelect select = loaded.info().getPlainSelect();
        // Taking c.name out of GROUP BY wraps it in COUNT so the query stays grouped-valid; taking
        // out the last expression next removes GROUP BY and unwraps COUNT(c.name) back to c.name.
        VQBUtils.removeExpressionFromGrouping(select, select.getSelectItems().get(1), select.getGroupBy());
        assertEquals("SELECT c.city, COUNT(c.name) FROM customers c GROUP BY c.city", loaded.refreshed());
        VQBUtils.removeExpressionFromGrouping(select, select.getSelectItems().getFirst(), select.getGroupBy());
        assertEquals("SELECT c.city, c.name FROM customers c", loaded.refreshed());

        Loaded aggregated = load("SELECT c.city, COUNT(c.id), COUNT(*) FROM customers c GROUP BY c.city");
        // Clearing the grouping unwraps COUNT(c.id) to c.id, drops COUNT(*) entirely and removes
        // GROUP BY.
        VQBUtils.clearGrouping(aggregated.info().getPlainSelect());
        assertEquals("SELECT c.city, c.id FROM customers c", aggregated.refreshed());
    }

    @Test
    void savesDiagramWithQueryPartsAndJoinTypes() throws Exception {
        Loaded loaded = load(STAR_QUERY);
        VQBJoinType.RIGHT.setJoinType((Join) join(loaded.entity("i")).getUserData());
        // The map holds the query parts as SQL text (select items with aliases, where, order by)
        // and each association's joinType as the enum value, alongside its source alias.
        Map<String, Object> map = loaded.diagram().toMap(new ERDContext(), true);
        assertEquals(List.of("o.total", "c.name AS customer", "i.product"), map.get("selectItems"));
        assertEquals("o.total > 10", map.get("where"));
        assertEquals(List.of("c.name"), map.get("orderBy"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> associations = (List<Map<String, Object>>) map.get("associations");
        assertTrue(associations.stream().anyMatch(a -> a.get("joinType") == VQBJoinType.RIGHT && "i".equals(a.get("source"))));
        // An empty diagram writes no selectItems key.
        assertFalse(new VQBDiagram().toMap(new ERDContext(), true).containsKey("selectItems"));
    }
}
