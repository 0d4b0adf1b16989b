/*
 * Exercises VQBUtils and ERDJoin. The tests cover matching JSqlParser tables against each other
 * and against diagram entities, pruning conditions that mention an entity being removed, building
 * and editing AND chains, editing join conditions, and generating aliases. Cases that need diagram
 * entities build them with load, so the entities carry the names and aliases the query parser
 * assigns.
 */
package com.renritor.model.sql.vqb;

import com.renritor.model.sql.vqb.model.ERDJoin;
import com.renritor.model.sql.vqb.model.VQBUtils;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.erd.ERDEntity;
import org.jkiss.dbeaver.model.sql.SQLSyntaxManager;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.renritor.model.sql.vqb.VQBTestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

class VQBUtilsTest {
    /**
     * The alias is created with AS turned off. A null alias leaves the table unaliased.
     */
    private static Table table(String name, String alias) {
        Table table = new Table(name);
        if (alias != null) {
            table.setAlias(new Alias(alias, false));
        }
        return table;
    }

    private static Expression expression(String text) throws Exception {
        // Parses a boolean condition. The bare column in the pruning test is parsed with
        // parseExpression instead.
        return CCJSqlParserUtil.parseCondExpression(text);
    }

    @Test
    void equalTablesComparesAliasesSchemasAndNames() throws Exception {
        // Expected rules: equal aliases match even when the names differ, and different aliases
        // never match. An unaliased table's name matches the other's alias but not a differing
        // name, different schemas fail, and two nulls count as equal.
        assertTrue(VQBUtils.equalTables(table("orders", "o"), table("other", "o")));
        assertFalse(VQBUtils.equalTables(table("orders", "o"), table("orders", "x")));
        assertFalse(VQBUtils.equalTables(table("orders", null), table("o", "o")));
        assertTrue(VQBUtils.equalTables(table("o", null), table("orders", "o")));
        assertFalse(VQBUtils.equalTables(new Table("main", "orders"), new Table("other", "orders")));
        assertTrue(VQBUtils.equalTables((Table) null, (Table) null));

        Loaded loaded = load("SELECT o.id FROM orders o JOIN customers ON customers.id = o.customer_id");
        ERDEntity orders = loaded.entity("o");
        // Customers is taken by position because it has no alias. This relies on entities being
        // listed in FROM and JOIN order.
        ERDEntity customers = loaded.diagram().getEntities().get(1);
        assertTrue(VQBUtils.equalTables(table("orders", "o"), orders));
        assertTrue(VQBUtils.equalTables(table("o", null), orders));
        assertFalse(VQBUtils.equalTables(table("orders", "x"), orders));
        assertTrue(VQBUtils.equalTables(table("customers", null), customers));
        assertFalse(VQBUtils.equalTables(new Table("other", "customers"), customers));
        assertFalse(VQBUtils.equalTables(null, customers));
    }

    @Test
    void removeTableReferencesDropsConditionsAndColumnsOfTheTable() throws Exception {
        Loaded loaded = load("SELECT o.id, name FROM orders o JOIN customers c ON c.id = o.customer_id");
        ERDEntity customers = loaded.entity("c");
        // The AND branch that mentions c is dropped. When every branch mentions c, as in the OR
        // case, the result is null.
        assertEquals("o.total > 1", VQBUtils.removeTableReferences(expression("c.city = 'X' AND o.total > 1"), customers, loaded.preferences()).toString());
        assertNull(VQBUtils.removeTableReferences(expression("c.city = 'X' OR c.name = 'Y'"), customers, loaded.preferences()));
        assertEquals("o.id > 1 AND o.total > 1",
            VQBUtils.removeTableReferences(expression("c.city = 'X' AND o.id > 1 AND o.total > 1"), customers, loaded.preferences()).toString());
        // Inside the parentheses only the OR branch on c is removed, and the parentheses stay
        // around what is left.
        assertEquals("o.total > 1 AND (o.id = 2)",
            VQBUtils.removeTableReferences(expression("o.total > 1 AND (c.city = 'X' OR o.id = 2)"), customers, loaded.preferences()).toString());
        // The unqualified name column belongs only to customers in this schema, so it is removed
        // with the entity.
        assertNull(VQBUtils.removeTableReferences(CCJSqlParserUtil.parseExpression("name"), customers, loaded.preferences()),
            "an unqualified column of the table goes too");
        // With this preference set, the test expects the unqualified column to be kept.
        loaded.preferences().setValue("vqb.add.aliases.always", true);
        assertNotNull(VQBUtils.removeTableReferences(CCJSqlParserUtil.parseExpression("name"), customers, loaded.preferences()));
    }

    @Test
    void conditionsCombineUpdateAndRemove() throws Exception {
        // The chain is built left to right, giving ((a AND b) AND c).
        assertEquals("a = 1 AND b = 2 AND c = 3",
            VQBUtils.makeAndExpression(List.of(expression("a = 1"), expression("b = 2"), expression("c = 3"))).toString());
        Expression root = expression("a = 1 AND b = 2 AND c = 3");
        // root parses as ((a = 1 AND b = 2) AND c = 3), so its right operand is c = 3. b = 2 is
        // the right operand of the left child.
        Expression c = ((net.sf.jsqlparser.expression.BinaryExpression) root).getRightExpression();
        assertEquals("a = 1 AND b = 2 AND d = 4", VQBUtils.updateConditionInExpression(root, c, expression("d = 4")).toString());
        Expression b = ((net.sf.jsqlparser.expression.BinaryExpression) ((net.sf.jsqlparser.expression.BinaryExpression) root).getLeftExpression()).getRightExpression();
        // The expected text still shows d = 4, so the test relies on the earlier update having
        // changed root in place.
        assertEquals("a = 1 AND d = 4", VQBUtils.removeConditionFromExpression(root, b).toString());

        Loaded loaded = load("SELECT o.id FROM orders o JOIN customers c ON c.id = o.customer_id AND c.city = 'Oslo'");
        // The join is found among the associations of the c entity.
        ERDJoin join = (ERDJoin) loaded.entity("c").getAssociations().stream().filter(a -> a instanceof ERDJoin).findFirst().orElseThrow();
        // Both ON conditions come back as one AND expression in the first element.
        assertEquals("c.id = o.customer_id AND c.city = 'Oslo'", join.makeExpressionFromConditions().getFirst().toString());
        Expression city = expression("c.city = 'Oslo'");
        // The whole ON expression is replaced by the city condition alone, and the equality is
        // then removed separately. The test expects that removal to clear the attribute pair as
        // well.
        join.updateCondition(join.makeExpressionFromConditions().getFirst(), city);
        join.removeCondition(expression("c.id = o.customer_id"));
        assertTrue(join.getSourceAttributes().isEmpty(), "the attribute pair behind the equality is dropped");
        assertEquals("c.city = 'Oslo'", join.makeExpressionFromConditions().getFirst().toString());
    }

    @Test
    void generatedAliasAvoidsNamesOnTheDiagram() throws Exception {
        Loaded loaded = load("SELECT * FROM order_items oi");
        ERDEntity items = loaded.entity("oi");
        // This uses an upper-case syntax manager, unlike the lower-case one used by load. The
        // expected alias carries a numeric suffix beside the initials.
        String alias = VQBUtils.generateEntityAlias(loaded.diagram(), List.of(), DATA_SOURCE.getSchema("main").getTable("order_items"),
            new SQLSyntaxManager(DBPIdentifierCase.UPPER));
        assertEquals("OI1", alias);
        // The table name itself counts as an existing alias on the diagram. The second check shows
        // "x" matches nothing even with the entity passed in the list.
        assertTrue(VQBUtils.aliasExist(loaded.diagram(), List.of(), "ORDER_ITEMS"));
        assertFalse(VQBUtils.aliasExist(loaded.diagram(), List.of(items), "x"));
    }
}
