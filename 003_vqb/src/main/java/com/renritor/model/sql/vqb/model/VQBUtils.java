/*
 * Keeps a JSqlParser PlainSelect in step with an ERD diagram for a visual query builder, and
 * provides helpers that rewrite its conditions, grouping and aliases in place. Diagram entities
 * hold their FromItem as user data, and ERDJoin links hold their Join, so object identity connects
 * each diagram element to its part of the query; findERDJoin, deleteJoin and removeTableReferences
 * depend on this. When an entity is added, the code may give the FROM table a default star list or
 * insert a simple join linked to the primary entity. When an entity is removed, its joins, columns
 * and conditions are stripped, and the first join may become the FROM item. The two equalTables
 * overloads decide whether a parsed table and an entity, or two parsed tables, refer to the same
 * table, using names, aliases, schema and catalog.
 */
package com.renritor.model.sql.vqb.model;

import com.renritor.model.sql.vqb.builder.VQBQueryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.FromItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectVisitorAdapter;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.erd.ERDAssociation;
import org.jkiss.dbeaver.model.erd.ERDContainer;
import org.jkiss.dbeaver.model.erd.ERDDiagram;
import org.jkiss.dbeaver.model.erd.ERDEntity;
import org.jkiss.dbeaver.model.erd.ERDEntityAttribute;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.sql.SQLSyntaxManager;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.utils.CommonUtils;

/**
 * Visual query builder utils.
 * 
 */
public class VQBUtils {
    private static final Log log = Log.getLog(VQBUtils.class);
    
    /**
     * Returns its argument unchanged; collectNestedConditions passes every node through it before
     * classifying it.
     */
    public static Expression unwrapExpression(Expression expr) {
    	return expr;
    }

    /**
     * Flattens nested binary operators of the same class as parentExpr into list, in left-to-right
     * order, and skips leaves that queryInfo reports as excluded. Because the class check is
     * exact, only the same operator is flattened: with an AndExpression parent, (a = 1 AND b = 2)
     * AND c = 3 yields a = 1, b = 2, c = 3, while a nested OR or an EqualsTo stays whole as one
     * leaf. parentExpr must be non-null because its class is read.
     */
    public static void collectNestedConditions(VQBQueryInfo queryInfo, List<Expression> list, Expression parentExpr, Expression expr) {
        expr = unwrapExpression(expr);
        if (expr instanceof BinaryExpression binaryExpression && expr.getClass() == parentExpr.getClass()) {
            collectNestedConditions(queryInfo, list, expr, binaryExpression.getLeftExpression());
            collectNestedConditions(queryInfo, list, expr, binaryExpression.getRightExpression());
        } else {
            if (!queryInfo.isConditionExcluded(expr)) {
                list.add(expr);
            }
        }
    }

    /**
     * True for AND, OR and parenthesised lists, the nodes that can hold further conditions;
     * comparisons and other leaves give false.
     */
    public static boolean isCompoundExpression(Expression expr) {
        return expr instanceof AndExpression || expr instanceof OrExpression
                || expr instanceof ParenthesedExpressionList;
    }

    /**
     * The entity's user data must be a FromItem, otherwise the cast throws ClassCastException. A
     * non-table item such as a subquery gives null.
     */
    public static Table getTableFromEntity(ERDEntity erdEntity) {
        FromItem fromItem = (FromItem)erdEntity.getUserData();
        return fromItem instanceof Table ? (Table) fromItem : null;
    }

    /**
     * For a table this is the bare name, without schema or alias; any other item, such as a
     * subquery, is rendered as its SQL text.
     */
    public static String getFromItemName(FromItem fromItem) {
        if (fromItem instanceof Table table) {
            return table.getName();
        }
        return fromItem.toString();
    }

    /**
     * The join list is created lazily and attached to the select before it is returned, so
     * anything a caller adds to the returned list becomes part of the query.
     */
    public static List<Join> getQueryJoins(PlainSelect plainSelect) {
        List<Join> joins = plainSelect.getJoins();
        if (joins == null) {
            joins = new ArrayList<>();
            plainSelect.setJoins(joins);
        }
        return joins;
    }

    /**
     * Example: with joins [JOIN c ON o.id = c.oid], adding simple join t gives [t, JOIN c ...];
     * with an empty list the join is simply appended.
     */
    public static void addJoinToList(List<Join> joins, Join join) {
        if (join.isSimple() && !joins.isEmpty()) {
            //Simple joins must be added at first, for cases when we remove already existing join
            //The first table must be reused as FROM table
            joins.addFirst(join);
        } else {
            joins.add(join); 
        }
    }

    /**
     * Only table right items can match; a join on a subquery or any other FromItem always gives
     * false.
     */
    public static boolean isEntityJoin(Join join, ERDEntity entity) {
        // Check if the right side is a Table and compare it with the entity
        if (join.getRightItem() instanceof Table rightTable) {
            if (equalTables(rightTable, entity)) {
                return true;  // Joins table/alias match the entity
            }
        }
        return false;
    }

    /**
     * Matches a parsed table reference against a diagram entity. Two nulls are equal, and one null
     * is not. When both sides carry aliases, the table name and the alias must both match.
     * Otherwise catalog and schema are checked only where both sides name one, and the table also
     * matches if its name equals the entity alias or its alias equals the entity name. Example: a
     * column qualifier "o" (a table with no alias) matches entity orders aliased o because
     * tableName equals eAlias.
     */
    static public boolean equalTables(Table table, ERDEntity erdEntity) {
        if (table == null || erdEntity == null) {
            return table == null && erdEntity == null;
        }
        // The entity's object must be a DBSEntity. Its data source supplies the identifier rules
        // used to unquote the table name, so a quoted name is compared without its quotes.
        DBPDataSource dataSource = ((DBSEntity)erdEntity.getObject()).getDataSource();
        String tableName = DBUtils.getUnQuotedIdentifier(dataSource, table.getName());

        if (table.getAlias() == null || CommonUtils.isEmpty(erdEntity.getAlias())) {
            DBSEntity entity = (DBSEntity) erdEntity.getObject();
            DBSCatalog catalog = DBUtils.getParentOfType(DBSCatalog.class, entity);
            DBSSchema schema = DBUtils.getParentOfType(DBSSchema.class, entity);

            // The catalog is compared with the unquoted database part of the reference, but only
            // when the entity has a catalog parent and the reference names a database; if either
            // is missing, the check is skipped.
            if (catalog != null && table.getDatabase() != null && !CommonUtils.isEmpty(table.getDatabase().getDatabaseName())) {
                if (!CommonUtils.equalObjects(catalog.getName(), DBUtils.getUnQuotedIdentifier(dataSource, table.getDatabase().getDatabaseName()))) {
                    return false;
                }
            }

            // The reference's schema name is compared as written, without unquoting, and only when
            // both sides have one.
            if (schema != null && table.getSchemaName() != null) {
                if (!CommonUtils.equalObjects(schema.getName(), table.getSchemaName())) {
                    return false;
                }
            }

            final String tAlias = table.getAlias() == null ? null : table.getAlias().getName();
            final String eAlias = erdEntity.getAlias();

            // There are three ways to match: the same name with no alias on either side, the
            // reference's name equal to the entity alias (a column qualifier that uses the alias),
            // or the reference's alias equal to the entity name.
            return
                CommonUtils.equalObjects(tableName, entity.getName()) && tAlias == null && eAlias == null
                 ||
                CommonUtils.equalObjects(tableName, eAlias)
                 ||
                CommonUtils.equalObjects(entity.getName(), tAlias);
        } else {
            return
                CommonUtils.equalObjects(tableName, erdEntity.getName()) &&
                CommonUtils.equalObjects(table.getAlias().getName(), erdEntity.getAlias());
        }
    }

    /**
     * Two nulls are equal, and a single null is not. When both tables carry aliases, only the
     * alias names decide, so "orders o" and "customers o" count as equal. Otherwise database and
     * schema must be equal, with two nulls counting as equal, and then the names must match or one
     * name must equal the other's alias. Example: t1 "orders o" and a column qualifier t2 "o" have
     * no schema or database, and t2's name "o" equals a1, so the result is true.
     */
    static public boolean equalTables(Table t1, Table t2) {
        if (t1 == null || t2 == null) {
            return t1 == t2;
        }
        if (t1.getAlias() != null && t2.getAlias() != null) {
            return CommonUtils.equalObjects(t1.getAlias().getName(), t2.getAlias().getName());
        }

        if (!CommonUtils.equalObjects(
            t1.getDatabase() == null ? null : t1.getDatabase().getDatabaseName(),
            t2.getDatabase() == null ? null : t2.getDatabase().getDatabaseName()))
        {
            return false;
        }
        if (!CommonUtils.equalObjects(t1.getSchemaName(), t2.getSchemaName())) {
            return false;
        }
        final String a1 = t1.getAlias() == null ? null : t1.getAlias().getName();
        final String a2 = t2.getAlias() == null ? null : t2.getAlias().getName();

        return
            CommonUtils.equalObjects(t1.getName(), t2.getName()) ||
            CommonUtils.equalObjects(t1.getName(), a2) ||
            CommonUtils.equalObjects(t2.getName(), a1);

    }

    /**
     * Uses the same lazy pattern as getQueryJoins: a missing list is created and attached so that
     * additions reach the query.
     */
    public static List<SelectItem<?>> getOrCreateSelectItems(PlainSelect plainSelect) {
        List<SelectItem<?>> selectItems = plainSelect.getSelectItems();
        if (selectItems == null) {
            selectItems = new ArrayList<>();
            plainSelect.setSelectItems(selectItems);
        }
        return selectItems;
    }

    /**
     * Applies an entity being added to or removed from the diagram to the query; a missing
     * queryInfo or select makes this a no-op. On add, the FROM table only gets a select star when
     * nothing is selected yet. Any other entity with no references gets a simple (comma) join,
     * linked in the diagram to the first primary entity; an entity that already has references
     * gets no join here. On remove, the entity's joins and column references are stripped.
     */
    public static void handleEntityChange(ERDContainer diagram, VQBQueryInfo queryInfo, ERDEntity entity, boolean remove, DBPPreferenceStore prefStore) {
        if (queryInfo == null) {
            return;
        }

        PlainSelect plainSelect = queryInfo.getPlainSelect();
        if (plainSelect == null) {
            return;
        }

        if (!remove) {
            // Add join
            boolean isMainTable = plainSelect.getFromItem() instanceof Table &&
                    equalTables((Table) plainSelect.getFromItem(), entity);

            // A star is added only to an empty list, so a column list the user already built is
            // kept.
            if (isMainTable) {
                List<SelectItem<?>> selectItems = getOrCreateSelectItems(plainSelect);
                if (selectItems.isEmpty()) {
                    selectItems.add(new SelectItem(new AllColumns()));
                }
            }

            List<ERDAssociation> entityReferences = entity.getReferences();
            // The entity's references are the associations that point at it; only an entity with
            // none gets a new simple join here.
            if (!isMainTable && CommonUtils.isEmpty(entityReferences)) {
                List<Join> joins = getQueryJoins(plainSelect);

                Join simpleJoin = new Join();
                simpleJoin.setSimple(true);
                Table tableFromEntity = VQBUtils.getTableFromEntity(entity);
                simpleJoin.setRightItem(tableFromEntity);

                // Stays -1 unless an existing join's ON condition already refers to the new table;
                // -1 leaves the position to addJoinToList.
                int indexToInsertInJoinList = -1;

                // With fewer than two joins the search is skipped. Otherwise the first join whose
                // ON is an EqualsTo with a column of this table on its left marks the insertion
                // point, so the table is listed before the join that uses it. Example: with joins
                // [JOIN c ON o.id = c.oid, JOIN d ...], adding o puts the simple join at index 0.
                if (joins.size() > 1) {
                    for (int i = 0; i <= joins.size() - 1; i++) {
                        Join listJoin = joins.get(i);
                        Expression onExpression = getJoinOnExpression(listJoin);

                        if (onExpression != null) {
                            Table leftTable = null;
                            if (onExpression instanceof EqualsTo) {
                                EqualsTo equality = (EqualsTo) onExpression;
                                Expression leftExpression = equality.getLeftExpression();
                                if (leftExpression instanceof Column) {
                                    leftTable = ((Column) leftExpression).getTable();
                                }
                            }

                            // tableFromEntity is null when the entity's user data is not a Table.
                            // equalTables then gives false because leftTable is non-null, so no
                            // position is chosen.
                            if (leftTable != null && equalTables(leftTable, tableFromEntity)) {
                                indexToInsertInJoinList = i;
                                break;
                            }
                        }
                    }
                }

                if (indexToInsertInJoinList != -1) {
                    joins.add(indexToInsertInJoinList, simpleJoin);
                } else {
                    addJoinToList(joins, simpleJoin);
                }

                // Link entities
                {
                    // Only the first primary entity in diagram order is used; with no primary
                    // entity, the join stays in the query without a diagram link.
                    ERDEntity primaryEntity = null;
                    for (ERDEntity diagramEntity : diagram.getEntities()) {
                        if (diagramEntity.isPrimary()) {
                            primaryEntity = diagramEntity;
                            break;
                        }
                    }
                    if (primaryEntity != null) {
                        // The ERDJoin carries the Join as user data, which is how findERDJoin and
                        // deleteJoin later map the diagram link back to the query.
                        ERDJoin erdJoin = new ERDJoin(primaryEntity, entity, true);
                        erdJoin.setUserData(simpleJoin);
                    }
                }
            }
        } else {
            removeTableReferences(diagram, plainSelect, entity, prefStore);
        }
    }

    /**
     * Only the first ON expression is used; a join with no ON list or an empty one, such as a
     * simple join, gives null.
     */
    public static Expression getJoinOnExpression(Join join) {
        Collection<Expression> onExpressions = join.getOnExpressions();
        return CommonUtils.isEmpty(onExpressions) ? null : onExpressions.iterator().next();
    }

    /**
     * Gives changingTable a new alias and points matching table references in the query at that
     * Table object. In the parsed select, a FROM table that equals changingTable but is a
     * different object gets the alias, and the expression overload redirects columns in ON, the
     * select list, WHERE, HAVING, GROUP BY and ORDER BY. The alias on changingTable itself is set
     * last, so during the walk the comparisons still see its old alias: a column "o.id" matches
     * while changingTable is still "orders o", and afterwards it shares the Table object that
     * receives the new alias.
     */
    public static void updateTableAlias(VQBQueryInfo queryInfo, final Table changingTable, final Alias alias) {
        Object selectBody = queryInfo.getParsedQuery();
        if (selectBody instanceof Select select) {
            select.accept(new SelectVisitorAdapter<Object>() {
                @Override
                public <S> Object visit(PlainSelect plainSelect, S context) {
                    if (plainSelect.getFromItem() != null) {
                        plainSelect.getFromItem().accept(new FromItemVisitorAdapter<Object>() {
                            @Override
                            public <S> Object visit(Table table, S context) {
                                if (table != changingTable && equalTables(table, changingTable)) {
                                    table.setAlias(alias);
                                }
                                return super.visit(table, context);
                            }
                        });
                    }
                    if (plainSelect.getJoins() != null) {
                        for (Join join : plainSelect.getJoins()) {
                            Expression onExpr = getJoinOnExpression(join);
                            if (onExpr != null) {
                                updateTableAlias(onExpr, changingTable, alias);
                            }
                        }
                    }
                    if (plainSelect.getSelectItems() != null) {
                        for (SelectItem item : plainSelect.getSelectItems()) {
                            updateTableAlias(item.getExpression(), changingTable, alias);
                        }
                    }
                    if (plainSelect.getWhere() != null) {
                        updateTableAlias(plainSelect.getWhere(), changingTable, alias);
                    }
                    if (plainSelect.getHaving() != null) {
                        updateTableAlias(plainSelect.getHaving(), changingTable, alias);
                    }
                    if (plainSelect.getGroupBy() != null) {
                        ExpressionList expressionList = plainSelect.getGroupBy().getGroupByExpressionList();

                        for (Object gb : expressionList) {
                            Expression item = (Expression) gb;
                            updateTableAlias(item, changingTable, alias);
                        }
                    }
                    if (plainSelect.getOrderByElements() != null) {
                        for (OrderByElement item : plainSelect.getOrderByElements()) {
                            if (item.getExpression() != null) {
                                updateTableAlias(item.getExpression(), changingTable, alias);
                            }
                        }
                    }
                    return super.visit(plainSelect, context);
                }
            }, changingTable);
        }
        changingTable.setAlias(alias);
    }

    /**
     * Walks every Column in expression and points it at changedTable when it refers to the same
     * table. A column whose qualifier equalTables matches, or whose qualifier name equals
     * changedTable's current alias, gets changedTable. Unqualified columns have a null table,
     * which never matches a non-null table, so they stay unqualified.
     */
    public static void updateTableAlias(Expression expression, final Table changedTable, final Alias alias) {
        expression.accept(new ExpressionVisitorAdapter<Object>() {
            @Override
            public <S> Object visit(Column column, S context) {
                if (column.getTable() != changedTable) {
                    if (VQBUtils.equalTables(column.getTable(), changedTable)) {
                        column.setTable(changedTable);
                    }
                }
                if (changedTable.getAlias() != null) {
                    if (column.getTable() != null &&
                            changedTable.getAlias().getName().equals(column.getTable().getName())) {
                        column.setTable(changedTable);
                    }
                }
                return super.visit(column, context);
            }
        });
    }

    /**
     * Strips the entity's joins and references from the select, clause by clause. Joins onto the
     * entity are removed together with their diagram link, and the other joins keep only their
     * filtered first ON condition. If the entity was the FROM table, the first remaining join's
     * table replaces it, or FROM becomes null when no join is left. Select items, WHERE, HAVING,
     * GROUP BY and ORDER BY are then filtered with the expression overload, and any part that
     * becomes null is dropped.
     */
    public static void removeTableReferences(ERDContainer diagram, PlainSelect plainSelect, ERDEntity entity, DBPPreferenceStore prefStore) {
        List<Join> joins = plainSelect.getJoins();
        if (joins != null) {
            // An explicit Iterator is used so that iter.remove can drop joins during the loop
            // without a ConcurrentModificationException.
            for (Iterator<Join> iter = joins.iterator(); iter.hasNext(); ) {
                Join join = iter.next();

                if (isEntityJoin(join, entity)) {
                    // Remove JOIN
                    ERDJoin erdJoin = findERDJoin((ERDDiagram) diagram, join);
                    if (erdJoin != null) {
                        erdJoin.getSourceEntity().removeAssociation(erdJoin, true);
                        erdJoin.getTargetEntity().removeReferenceAssociation(erdJoin, true);
                    }
                    iter.remove();
                    continue;
                }
                // The filtered first ON condition becomes the join's whole ON list; when the
                // filter removes all of it, the list is set empty rather than holding a null.
                // Example: removing c turns JOIN d ON d.id = o.did AND c.x = 1 into JOIN d ON d.id
                // = o.did.
                List<Expression> expressions = Collections.singletonList(removeTableReferences(getJoinOnExpression(join), entity, prefStore));
                if (expressions.getFirst() == null) {
                    join.setOnExpressions(Collections.emptyList());
                } else {
                    join.setOnExpressions(expressions);
                }
            }
        }

        if (plainSelect.getFromItem() instanceof Table &&
            equalTables((Table)plainSelect.getFromItem(), entity))
        {
            // CommonUtils.isEmpty treats a null join list as empty too.
            if (CommonUtils.isEmpty(joins)) {
                // No more joins - make empty FromItem
                plainSelect.setFromItem(null);
            } else {
                // Use first join instead of main table
                Join firstJoin = joins.removeFirst();
                // The promoted join's own ON condition, if it had one, is discarded with it, since
                // FROM holds only the item.
                plainSelect.setFromItem(firstJoin.getRightItem());

                // The diagram entity whose user data is the same object as the new FROM item is
                // marked primary, and a NAME property change is fired for it.
                for (ERDEntity e : diagram.getEntities()) {
                    if (e.getUserData() == firstJoin.getRightItem()) {
                        // Make it primary
                        e.setPrimary(true);
                        e.firePropertyChange("NAME", null, e.getName());
                    }
                }
            }
        }
        // Remove column references
        if (plainSelect.getSelectItems() != null) {
            // Items whose expression filters to null are removed; the surviving items get the
            // filtered expression back, which matters when a nested part was dropped.
            for (Iterator<SelectItem<?>> iter = plainSelect.getSelectItems().iterator(); iter.hasNext(); ) {
                SelectItem item = iter.next();
                Expression expression = item.getExpression();
                Expression res = removeTableReferences(expression, entity, prefStore);
                if (res == null) {
                    iter.remove();
                } else {
                    item.setExpression(res);
                }
            }

            // Reset select items if empty
            if (CommonUtils.isEmpty(plainSelect.getSelectItems())) {
                // If every item was removed but a FROM item remains, a select star is restored so
                // the query still selects something.
                if (plainSelect.getFromItem() != null) {
                    // Reset all columns to select *
                    plainSelect.addSelectItems(new AllColumns());
                }
            }

            // With no FROM and only a star left, the list is cleared. Example: for SELECT * FROM
            // orders with orders removed, FROM becomes null, the star survives filtering because
            // it is not a Column, and the items are then set to null.
            if (plainSelect.getFromItem() == null &&
                plainSelect.getSelectItems().size() == 1 &&
                plainSelect.getSelectItems().getFirst().getExpression() instanceof AllColumns)
            {
                plainSelect.setSelectItems(null);
            }
        }

        if (plainSelect.getWhere() != null) {
            // The filter may return null, which removes the WHERE or HAVING clause entirely.
            plainSelect.setWhere(removeTableReferences(plainSelect.getWhere(), entity, prefStore));
        }
        if (plainSelect.getHaving() != null) {
            plainSelect.setHaving(removeTableReferences(plainSelect.getHaving(), entity, prefStore));
        }

        if (plainSelect.getGroupBy() != null) {
            ExpressionList expressionList = plainSelect.getGroupBy().getGroupByExpressionList();

            if (expressionList != null) {
                List<Expression> groupByRefs = expressionList.getExpressions();

                if (groupByRefs != null) {
                    // The index advances only when an element is kept, because remove(i) shifts
                    // the next element into slot i. Example: for [o.id, c.name, o.x] with c
                    // removed, i=0 is kept, i=1 is removed and o.x moves to slot 1, where it is
                    // then kept.
                    for (int i = 0; i < groupByRefs.size(); ) {
                        Expression expr = groupByRefs.get(i);
                        expr = removeTableReferences(expr, entity, prefStore);
                        if (expr == null) {
                            groupByRefs.remove(i);
                        } else {
                            groupByRefs.set(i, expr);
                            i++;
                        }
                    }
                }
            }
        }

        List<OrderByElement> orderByElements = plainSelect.getOrderByElements();
        if (orderByElements != null) {
            // Uses the same index rule as the GROUP BY loop; each surviving ORDER BY element keeps
            // its direction and only gets the filtered expression.
            for (int i = 0; i < orderByElements.size(); ) {
                OrderByElement obe = orderByElements.get(i);
                Expression expr = obe.getExpression();
                expr = removeTableReferences(expr, entity, prefStore);
                if (expr == null) {
                    orderByElements.remove(i);
                } else {
                    obe.setExpression(expr);
                    i++;
                }
            }
        }
    }

    /**
     * Returns expr with references to entity pruned, or null when nothing of it should remain. A
     * comparison with a column of the entity on either side is dropped whole, so o.id = c.oid
     * disappears when c is removed. For other binary nodes, such as AND and OR, a side that
     * filters to null is dropped and the other side takes the node's place. A null expr also
     * returns null.
     */
    public static Expression removeTableReferences(Expression expr, ERDEntity entity, DBPPreferenceStore prefStore) {
        if (expr instanceof ComparisonOperator cmp) {
            if ((cmp.getLeftExpression() instanceof Column leftExpr && equalTables(leftExpr.getTable(), entity)) ||
                (cmp.getRightExpression() instanceof Column rightExpr && equalTables(rightExpr.getTable(), entity))) {
                return null;
            }
        }
        if (expr instanceof BinaryExpression binaryExpression) {
            Expression leftFiltered = removeTableReferences(binaryExpression.getLeftExpression(), entity, prefStore);
            Expression rightFiltered = removeTableReferences(binaryExpression.getRightExpression(), entity, prefStore);
            // Example: removing c from a.x = 1 AND c.y = 2 returns the left comparison alone; if
            // both sides go, the whole AND goes.
            if (leftFiltered == null && rightFiltered == null) {
                return null;
            } else if (leftFiltered == null) {
                return rightFiltered;
            } else if (rightFiltered == null) {
                return leftFiltered;
            }
            // Both sides survive, but either may have lost a nested reference.
            binaryExpression.setLeftExpression(leftFiltered);
            binaryExpression.setRightExpression(rightFiltered);
        }
        // A condition in parentheses is filtered inside them, so "(c.x = 1 OR y = 2)" keeps "(y = 2)".
        if (expr instanceof ParenthesedExpressionList<?> parenthesed && parenthesed.size() == 1) {
            Expression inner = removeTableReferences((Expression) parenthesed.getFirst(), entity, prefStore);
            return inner == null ? null : new ParenthesedExpressionList<>(inner);
        }
        // A qualified column goes when its table matches the entity. An unqualified column goes
        // only when the entity has an attribute with that exact name and the
        // vqb.add.aliases.always preference is off; with the preference on, unqualified columns
        // are kept. Example: with the preference off, removing orders, which has attribute total,
        // drops a bare "total".
        if (expr instanceof Column column) {
            boolean isAliasAlways = prefStore.getBoolean("vqb.add.aliases.always");
            if (equalTables(column.getTable(), entity) || (!isAliasAlways && column.getTable() == null && entityHasColumn(entity, column))) {
                return null;
            }
        }
        return expr;
    }

    /**
     * Compares exactly and case-sensitively with the entity's attribute names; a column with no
     * name never matches.
     */
    private static boolean entityHasColumn(ERDEntity entity, Column column) {
        List<ERDEntityAttribute> attributes = entity.getAttributes();
        String columnName = column.getColumnName();
        if (columnName != null) {
            for (ERDEntityAttribute attr : attributes) {
                if (attr.getName().equals(columnName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first join that connects rightEntity and leftEntity. A join onto either entity's
     * table matches at once if it has no ON condition; otherwise its ON condition must refer to
     * the other entity. A null entity is never matched as the join's table, and null is returned
     * when no join qualifies.
     */
    public static Join findEntityJoin(ERDDiagram diagram, PlainSelect plainSelect, ERDEntity rightEntity, ERDEntity leftEntity) {
        if (plainSelect.getJoins() == null) {
            return null;
        }
        for (Join join : plainSelect.getJoins()) {
            if (join.getRightItem() instanceof Table rightTable) {
                boolean matchesRightEntity = rightEntity != null && equalTables(rightTable, rightEntity);
                if (matchesRightEntity || (leftEntity != null && equalTables(rightTable, leftEntity))) {
                    Expression onExpr = getJoinOnExpression(join);
                    if (onExpr == null) {
                        return join;
                    }
                    if (matchesRightEntity) {
                        if (containsTableReferences(onExpr, leftEntity)) {
                            return join;
                        }
                    } else {
                        if (containsTableReferences(onExpr, rightEntity)) {
                            return join;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when expr is a comparison with a column of entity directly on either side, or another
     * binary node with such a comparison somewhere below it. A comparison that does not match
     * returns false without looking deeper into its operands, and any non-binary node, including
     * parentheses, gives false.
     */
    public static boolean containsTableReferences(Expression expr, ERDEntity entity) {
        if (expr instanceof ComparisonOperator cmp) {
            if ((cmp.getLeftExpression() instanceof Column leftExpr && equalTables(leftExpr.getTable(), entity)) ||
                (cmp.getRightExpression() instanceof Column rightExpr && equalTables(rightExpr.getTable(), entity))) {
                return true;
            }
        } else if (expr instanceof BinaryExpression binaryExpression) {
            if (containsTableReferences(binaryExpression.getLeftExpression(), entity) ||
                containsTableReferences(binaryExpression.getRightExpression(), entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches each entity's outgoing associations, then its references, for the ERDJoin whose
     * user data is this exact Join object. A null diagram or no match gives null, and associations
     * that are not ERDJoin are skipped.
     */
    public static ERDJoin findERDJoin(ERDDiagram diagram, Join join) {
        if (diagram != null) {
            for (ERDEntity entity : diagram.getEntities()) {
                for(ERDAssociation a : CommonUtils.safeList(entity.getAssociations())) {
                    if (a.getUserData() == join && a instanceof ERDJoin erdJoin) {
                        return erdJoin;
                    }
                }
                for (ERDAssociation r : CommonUtils.safeList(entity.getReferences())) {
                    if (r.getUserData() == join && r instanceof ERDJoin erdJoin) {
                        return erdJoin;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each entity contributes "prefix.*" when addStars is set, then "prefix.attr" for each
     * attribute, with the attribute name quoted. The prefix is the entity alias, or the quoted
     * entity name when the alias is empty. Example: orders aliased o with attributes id and total
     * gives o.*, o.id, o.total.
     */
    public static List<String> getAttributeNames(ERDDiagram diagram, boolean addStars) {
        List<String> attrNames = new ArrayList<>();
        if (diagram != null) {
            for (ERDEntity entity : diagram.getEntities()) {
                String entityAlias = !CommonUtils.isEmpty(entity.getAlias()) ?
                    entity.getAlias() :
                    DBUtils.getQuotedIdentifier((DBSObject) entity.getObject());

                if (addStars) {
                    attrNames.add(entityAlias + ".*");
                }
                for (ERDEntityAttribute attr : entity.getAttributes()) {
                    attrNames.add(entityAlias + "." + DBUtils.getQuotedIdentifier((DBSObject) attr.getObject()));
                }
            }
        }
        return attrNames;
    }

    /**
     * Resolves a parsed column to an attribute of a diagram entity. The column name is unquoted
     * using the data source's rules, and its qualifier, taken as written, must equal the entity's
     * name or alias. An unqualified column searches every entity, so the first entity in diagram
     * order with a matching attribute name wins. An empty column name, a null diagram or no match
     * gives null.
     */
    public static DBSEntityAttribute getAttributeByName(DBPDataSource dataSource, ERDDiagram diagram, Column column) {
        String columnName = column.getColumnName();
        if (CommonUtils.isEmpty(columnName)) {
            return null;
        }

        columnName = DBUtils.getUnQuotedIdentifier(dataSource, columnName);
        Table table = column.getTable();
        String tableName = null;
        if (table != null) {
            tableName = table.getName();
        }

        if (diagram != null) {
            for (ERDEntity entity : CommonUtils.safeCollection(diagram.getEntities())) {
                if (!CommonUtils.isEmpty(tableName) &&
                    !tableName.equals(entity.getName()) && !tableName.equals(entity.getAlias())) {
                    continue;
                }
                for (ERDEntityAttribute attr : CommonUtils.safeCollection(entity.getAttributes())) {
                    if (columnName.equals(attr.getName())) {
                        return (DBSEntityAttribute) attr.getObject();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns a bare PlainSelect with no FROM, no select list and no clauses.
     */
    public static Select createEmptySelectStatement() {
        return new PlainSelect();
    }

    /**
     * Replaces the node compound inside WHERE with replaceWith, matching by identity. When
     * compound is the WHERE root, the clause is simply swapped. Otherwise the visitor walks binary
     * nodes; at the first one that holds compound as a direct child, it swaps that child and
     * returns null, so it does not descend further below that node. If compound is not found,
     * WHERE is unchanged.
     */
    public static void replaceCompoundWithSingle(PlainSelect plainSelect, final BinaryExpression compound, final Expression replaceWith) {
        if (plainSelect.getWhere() == compound) {
            plainSelect.setWhere(replaceWith);
        } else {
            plainSelect.getWhere().accept(new ExpressionVisitorAdapter<Object>() {
                @Override
                protected Object visitBinaryExpression(BinaryExpression value, Object context) {
                    if (value.getRightExpression() == compound) {
                        value.setRightExpression(replaceWith);
                    } else if (value.getLeftExpression() == compound) {
                        value.setLeftExpression(replaceWith);
                    } else {
                        return super.visitBinaryExpression(value, context);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * SQLUtils proposes aliases and calls aliasExist to reject ones already taken; the accepted
     * alias is then converted to the syntax manager's keyword case. Since aliasExist ignores case,
     * the case change cannot turn a unique alias into a clash.
     */
    public static String generateEntityAlias(ERDDiagram diagram, List<ERDEntity> otherEntities, DBSEntity entity, SQLSyntaxManager syntaxManager) {
        String entityAlias = SQLUtils.generateEntityAlias(entity, alias -> {
            return aliasExist(diagram, otherEntities, alias);
        });
        DBPIdentifierCase keywordCase = syntaxManager.getKeywordCase();
        return keywordCase.transform(entityAlias);
    }

    /**
     * The check ignores case: an alias is taken if it equals any entity's alias or name, and
     * otherEntities are checked the same way as the diagram's own entities.
     */
    public static boolean aliasExist(ERDDiagram diagram, List<ERDEntity> otherEntities, String alias) {
        for (ERDEntity entity : diagram.getEntities()) {
            if (alias.equalsIgnoreCase(entity.getAlias()) || alias.equalsIgnoreCase(entity.getName())) {
                return true;
            }
        }
        for (ERDEntity entity : otherEntities) {
            if (alias.equalsIgnoreCase(entity.getAlias()) || alias.equalsIgnoreCase(entity.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes given expression from group by expression list,
     * and makes it default aggregate function
     */
    public static void removeExpressionFromGrouping(PlainSelect plainSelect, SelectItem<?> selectExpressionItem, GroupByElement groupBy) {
        Expression expression = selectExpressionItem.getExpression();
        List<Expression> newGroupingList = new ArrayList<>();
        List<SelectItem<?>> selectItems = plainSelect.getSelectItems();
        // tableWithAlias starts true and is cleared only for an unqualified column, which then
        // uses the by-name filter below instead of the text filter.
        boolean tableWithAlias = true;

        List<Expression> groupByExpressions = null;
        ExpressionList expressionList = groupBy.getGroupByExpressionList();

        if (expressionList != null) {
            groupByExpressions = expressionList.getExpressions();

            // For an unqualified column, the new grouping keeps each GROUP BY expression whose
            // column name differs; an expression with no column name, such as a literal, is not
            // kept. Example: removing name from GROUP BY name, id keeps id.
            if (expression instanceof Column columnExpression && columnExpression.getTable() == null) {
                tableWithAlias = false;
                for (Expression expr : groupByExpressions) {
                    String selectExprColumnName = columnExpression.getColumnName();
                    String columnName = VQBUtils.getColumnNameFromExpression(expr);
                    if (columnName != null && !columnName.equals(selectExprColumnName)) {
                        newGroupingList.add(expr);
                    }
                }
            }
        }
        // For a function item such as COUNT(o.total), the GROUP BY entries are compared with its
        // first parameter.
        if (expression instanceof Function function) {
            expression = function.getParameters().getFirst();
        }

        Expression finalExpression = expression;
        // Otherwise, entries are dropped when their SQL text equals the expression's text.
        // Example: GROUP BY o.id, o.name with item o.name leaves GROUP BY o.id.
        if (tableWithAlias && !CommonUtils.isEmpty(groupByExpressions)) {
            newGroupingList = groupByExpressions.stream().filter(expr -> !finalExpression.toString().equals(expr.toString())).collect(Collectors.toList());
        }

        // When grouping remains, the removed item is wrapped in COUNT so it becomes an aggregate.
        // When nothing is left, GROUP BY is dropped and every function item is unwrapped to its
        // argument.
        if (!CommonUtils.isEmpty(newGroupingList)) {
            addDefaultAggregateFunction(selectExpressionItem);
            groupBy.setGroupByExpressions(new ExpressionList(newGroupingList));
        } else {
            // remove grouping if no elements left
            plainSelect.setGroupByElement(null);
            List<SelectItem<?>> newSelectItems = replaceAllFunctionsInPlainSelect(selectItems);
            // Unlike clearGrouping, the unwrapped list is set here even when it is empty.
            plainSelect.setSelectItems(newSelectItems);
        }
    }



    /**
     * Adds count() aggregate function
     */
    public static void addDefaultAggregateFunction(SelectItem selectExpressionItem) {
        // Wraps the item's expression as COUNT(expr); only the expression is replaced, so the
        // item's alias is kept.
        Expression expression = selectExpressionItem.getExpression();

        Function function = new Function();
        function.setName("COUNT");
        ExpressionList exprList = new ExpressionList();
        // The parameter list holds just the old expression, in an immutable single-element list.
        exprList.setExpressions(Collections.singletonList(expression));
        function.setParameters(exprList);

        selectExpressionItem.setExpression(function);
    }

    /**
     * Removes all aggregate functions and group by element
     */
    public static void clearGrouping(PlainSelect plainSelect) {
        // remove grouping
        plainSelect.setGroupByElement(null);
        List<SelectItem<?>> selectItems = plainSelect.getSelectItems();

        // remove aggregates
        if (CommonUtils.isEmpty(selectItems)) {
            // An empty or null select list needs no unwrapping.
            return;
        }
        List<SelectItem<?>> plainItems = replaceAllFunctionsInPlainSelect(selectItems);
        // If unwrapping would leave nothing, as for SELECT COUNT(*), the original items are kept
        // so the query still has a select list.
        if (!plainItems.isEmpty()) {
            plainSelect.setSelectItems(plainItems);
        }
    }

    /**
     * Replaces all aggregate functions with expressions
     */
    private static List<SelectItem<?>> replaceAllFunctionsInPlainSelect(List<SelectItem<?>> selectItems) {
        // Builds a new list rather than editing the old one. Every Function is unwrapped,
        // aggregate or not. A function in all-columns form, such as COUNT(*), or one whose first
        // argument is a star, is dropped; one without arguments is kept whole; otherwise its first
        // argument becomes a new item, without the old alias. Example: [COUNT(o.id) AS n, o.name,
        // COUNT(*)] becomes [o.id, o.name].
        List<SelectItem<?>> newSelectItemsList = new ArrayList<>();
        for (SelectItem<?> sItem : selectItems) {
            Expression selectExpression = sItem.getExpression();
            if (selectExpression instanceof Function selectFunction) {
                if (selectFunction.isAllColumns()) {
                    continue;
                }
                ExpressionList<?> parameters = selectFunction.getParameters();
                if (CommonUtils.isEmpty(parameters)) {
                    newSelectItemsList.add(sItem);
                    continue;
                }
                Expression functionExpression = parameters.getFirst();

                if (functionExpression instanceof AllColumns) {
                    continue;
                }
                newSelectItemsList.add(new SelectItem(functionExpression));
                continue;
            }
            newSelectItemsList.add(sItem);
        }
        return newSelectItemsList;
    }

    /**
     * Tests by identity: true when element is expression itself or sits anywhere below it in
     * binary nodes, including comparison operands; parentheses and functions are not searched.
     */
    public static boolean isPartOf(Expression element, Expression expression) {
        if (element == expression) {
            return true;
        }
        if (expression instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) expression;
            return isPartOf(element, binaryExpression.getLeftExpression()) ||
                isPartOf(element, binaryExpression.getRightExpression());
        }
        return false;
    }

    /**
     *
     * @param expression expression containing column name
     * @return column name or null if no column is found in expression
     */
    public static String getColumnNameFromExpression(Expression expression) {
        // For a function, the first Column among its parameters supplies the name. Example:
        // SUM(o.total) gives total, while COUNT(*) or ROUND(1.5) gives null.
        if (expression instanceof Column) {
            return ((Column) expression).getColumnName();
        }
        if (expression instanceof Function) {
            ExpressionList parameters = ((Function) expression).getParameters();
            if (parameters != null) {
                List<Expression> expressions = parameters.getExpressions();
                if (!CommonUtils.isEmpty(expressions)) {
                    Optional<Expression> first = expressions.stream().filter(e -> e instanceof Column).findFirst();

                    if (first.isPresent()) {
                        return ((Column) first.get()).getColumnName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the link from both entities. When the joined table is left with no links on that
     * side, its remaining joins are deleted recursively. A link that carries no join (a foreign key
     * relation) is left alone.
     */
    public static void deleteJoin(ERDDiagram diagram, ERDAssociation erdJoin, PlainSelect plainSelect) {
        if (!(erdJoin.getUserData() instanceof Join join)) {
            return;
        }
        // The join is removed from the query first; the join list must be non-null here.
        plainSelect.getJoins().remove(join);

        ERDEntity targetEntity = (ERDEntity) erdJoin.getTargetEntity();
        ERDEntity sourceEntity = (ERDEntity) erdJoin.getSourceEntity();

        // The link is detached from both ends before the checks below, which read the entities'
        // remaining links.
        sourceEntity.removeAssociation(erdJoin, true);
        targetEntity.removeReferenceAssociation(erdJoin, true);

        // Recursion runs only for the entity that is the joined table (its user data equals the
        // join's right item), and only once it has no incoming links left; each of its outgoing
        // links is then deleted in turn. List.copyOf takes a snapshot because each recursive call
        // removes from the list being iterated, and since every call removes one link, the
        // recursion ends. Example: with o joined to c and c joined to d, deleting o→c leaves c
        // without references, so c→d is deleted too.
        if (targetEntity.getUserData().equals(join.getRightItem()) && targetEntity.getReferences().isEmpty()) {
            for (ERDAssociation association : List.copyOf(targetEntity.getAssociations())) {
                deleteJoin(diagram, association, plainSelect);
            }
        }

        // The mirror case: when the source entity is the joined table and has no outgoing links
        // left, its incoming links are deleted.
        if (sourceEntity.getUserData().equals(join.getRightItem()) && sourceEntity.getAssociations().isEmpty()) {
            for (ERDAssociation association : List.copyOf(sourceEntity.getReferences())) {
                deleteJoin(diagram, association, plainSelect);
            }
        }
    }

    /**
     * Builds a left-deep AND chain: [a, b, c] gives (a AND b) AND c, and a single element is
     * returned as it is. The list must hold at least one expression, since getFirst throws
     * NoSuchElementException on an empty list.
     */
    public static Expression makeAndExpression(List<Expression> expressions) {
        Expression expr = expressions.getFirst();
        for (int i = 1; i < expressions.size(); i++) {
            expr = new AndExpression(expr, expressions.get(i));
        }
        return expr;
    }

    /**
     * Removes condition, found by identity, by replacing the binary node that holds it as a direct
     * child with that node's other child. Example: removing b from (a AND b) AND c turns the inner
     * node into a, giving a AND c. If rootExpression is itself condition, it is returned unchanged
     * and the caller must handle that case; if condition is not found, nothing changes.
     */
    public static Expression removeConditionFromExpression(Expression rootExpression, Expression condition) {
        if (rootExpression instanceof BinaryExpression be) {
            if (be.getLeftExpression() == condition) {
                // Replace this
                return be.getRightExpression();
            } else if (be.getRightExpression() == condition) {
                return be.getLeftExpression();
            } else {
                be.setLeftExpression(removeConditionFromExpression(be.getLeftExpression(), condition));
                be.setRightExpression(removeConditionFromExpression(be.getRightExpression(), condition));
            }
        }
        return rootExpression;
    }

    /**
     * Replaces curExpression, found by identity, with newExpression. A match at the root returns
     * newExpression. Otherwise only the left spine of AND/OR nodes is walked, checking both
     * children at each level, which covers the left-deep chains makeAndExpression builds. The
     * first match is replaced in place and the original root is returned; a condition nested
     * inside a right child is not reached. Example: in (a AND b) AND c, b is found at the second
     * level.
     */
    public static Expression updateConditionInExpression(Expression onExpression, Expression curExpression, Expression newExpression) {
        if (onExpression == curExpression) {
            return newExpression;
        }
        Expression exp = onExpression;
        while (true) {
            if (exp instanceof AndExpression || exp instanceof OrExpression) {
                BinaryExpression binaryExpression = (BinaryExpression) exp;
                if (binaryExpression.getLeftExpression() == curExpression) {
                    binaryExpression.setLeftExpression(newExpression);
                    break;
                }
                if (binaryExpression.getRightExpression() == curExpression) {
                    binaryExpression.setRightExpression(newExpression);
                    break;
                }
                exp = binaryExpression.getLeftExpression();
            } else {
                break;
            }
        }
        return onExpression;
    }

}
