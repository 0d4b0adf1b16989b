/*
 * Builds a visual query diagram from a parsed SELECT statement and later re-syncs which columns
 * are checked. Loading resolves the FROM table into the primary entity and each JOIN's right-hand
 * table into another entity. It then turns ON clauses, or WHERE equalities for comma joins, into
 * ERDJoin links. After that it marks the selected columns as checked and pulls in metadata
 * relations. The update path only clears and re-marks column checks. Table and column references
 * are matched through findEntityByTable and resolveEntityAttribute, which unquote names using the
 * data source and identifier detector prepared in the constructor.
 */
package com.renritor.model.sql.vqb.builder;

import com.renritor.model.sql.vqb.model.ERDJoin;
import com.renritor.model.sql.vqb.model.VQBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.erd.ERDDiagram;
import org.jkiss.dbeaver.model.erd.ERDEntity;
import org.jkiss.dbeaver.model.erd.ERDEntityAttribute;
import org.jkiss.dbeaver.model.erd.ERDUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLSyntaxManager;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.sql.parser.SQLIdentifierDetector;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticUtils;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.Pair;

/**
 * SQL query parser for the VQB
 */
public class VQBQueryParser {

    private static final Log log = Log.getLog(VQBQueryParser.class);

    /**
     * Source of the parsed statement and its execution context; may be null, in which case both
     * public entry points return without touching the diagram.
     */
    private final VQBQueryInfo queryInfo;
    private final DBPDataSource dataSource;
    /**
     * Tells whether a raw table name was quoted, which decides if findEntityByTable may fall back
     * to a case-insensitive name match.
     */
    private final SQLIdentifierDetector identifierDetector;
    private final DBCExecutionContext executionContext;
    /**
     * Set only by the two-argument constructor and otherwise null; it is handed to alias
     * generation when a single-table query gets an automatic alias.
     */
    private SQLSyntaxManager syntaxManager;


    /**
     * Data source and execution context are copied out of queryInfo once, so later lookups use the
     * same connection; with no queryInfo both stay null and the detector is still built from
     * whatever dialect SQLUtils returns for a null source.
     */
    public VQBQueryParser(VQBQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
        if (queryInfo != null) {
            this.dataSource = queryInfo.getQuery().getDataSource();
            this.executionContext = queryInfo.getExecutionContext();
        } else {
            this.dataSource = null;
            this.executionContext = null;
        }
        SQLDialect dialect = SQLUtils.getDialectFromDataSource(dataSource);
        this.identifierDetector = new SQLIdentifierDetector(dialect);
    }

    public VQBQueryParser(VQBQueryInfo queryInfo, SQLSyntaxManager syntaxManager) {
        this(queryInfo);
        this.syntaxManager = syntaxManager;
    }

    /**
     * Throws DBException when the query is not a plain SELECT, a FROM or JOIN table cannot be
     * found, or a joined item cannot be turned into an entity.
     */
    public void loadDiagramFromQuery(DBRProgressMonitor monitor, ERDDiagram diagram, DBPPreferenceStore prefStore) throws DBException {
        fillDiagramFromSelect(monitor, diagram, prefStore);
    }

    /**
     * Re-applies the current SELECT list to entities already in the diagram without adding
     * entities or joins.
     */
    public void updateDiagramFromQuery(DBRProgressMonitor monitor, ERDDiagram diagram) {
        if (queryInfo == null) {
            return;
        }

        Statement statement = queryInfo.getParsedQuery();
        if (statement instanceof PlainSelect plainSelect) {
            // detect the main entity
            List<ERDEntity> allEntities = new ArrayList<>(diagram.getEntities());
            ERDEntity mainEntity = null;
            // The loop does not break, so if several entities are flagged primary the last one
            // wins.
            for (ERDEntity entity : allEntities) {
                if (entity.isPrimary()) {
                    mainEntity = entity;
                }
                for (ERDEntityAttribute attr : entity.getAttributes()) {
                    // Every check is cleared first so columns dropped from the SELECT list end up
                    // unchecked after updateAttributesState re-marks the rest.
                    attr.setChecked(false);
                }
            }

            updateAttributesState(plainSelect, mainEntity, allEntities);
        } else {
            // Unlike loading, a non-plain statement here is only logged and the cleared checks
            // stay cleared.
            log.debug("Query is not a plain select: " + statement);
        }
    }

    private void fillDiagramFromSelect(DBRProgressMonitor monitor, ERDDiagram diagram, DBPPreferenceStore prefStore) throws DBException {
        if (queryInfo == null) {
            return;
        }
        Statement statement = queryInfo.getParsedQuery();
        if (statement instanceof PlainSelect plainSelect) {
            FromItem fromItem = plainSelect.getFromItem();
            // A FROM item that is not a table, such as a subquery, yields null and leaves the
            // diagram without a primary entity.
            ERDEntity mainEntity = addQuerySourceItem(monitor, diagram, fromItem);
            List<ERDEntity> allEntities = new ArrayList<>();
            if (mainEntity != null) {
                mainEntity.setPrimary(true);
                allEntities.add(mainEntity);
            }
            List<Join> joins = plainSelect.getJoins();
            if (!CommonUtils.isEmpty(joins)) {
                // Two passes are used so that every joined entity is in allEntities before any
                // join condition is resolved, letting a condition refer to a table joined later in
                // the statement.
                Map<Join, ERDEntity> joinEntitiesMap = new HashMap<>();
                for (Join join : joins) {
                    ERDEntity joinedEntity = addQuerySourceItem(monitor, diagram, join.getRightItem());
                    if (joinedEntity == null) {
                        // Any joined item that is not a resolvable table aborts the whole load
                        // rather than producing a partial diagram.
                        throw new DBException("Can't find joined table " + join.getRightItem());
                    }
                    allEntities.add(joinedEntity);
                    joinEntitiesMap.put(join, joinedEntity);
                }
                for (Join join : joins) {
                    ERDEntity joinedEntity = joinEntitiesMap.get(join);
                    if (joinedEntity == null) {
                        continue;
                    }
                    Expression joinExpression = VQBUtils.getJoinOnExpression(join);
                    ERDJoin erdJoin = null;
                    if (joinExpression != null) {
                        erdJoin = addJoinOnExpression(allEntities, joinedEntity, joinExpression);
                    } else if (join.isSimple() && plainSelect.getWhere() != null) {
                        // Try to detect join conditions from expression like: JOIN t1,t2 where t1.colX = t1.colY
                        erdJoin = addJoinOnCondition(null, allEntities, joinedEntity, mainEntity, plainSelect.getWhere());
                    }
                    // When no condition could be used, the joined entity is linked to the main
                    // entity with no column conditions; without a main entity the join is skipped.
                    if (erdJoin == null) {
                        if (mainEntity != null) {
                            erdJoin = new ERDJoin(joinedEntity, mainEntity, false);
                        } else {
                            log.debug("No main entity: skip join with " + joinedEntity.getName());
                        }
                    }

                    if (erdJoin != null) {
                        // Ties the diagram link back to the jsqlparser Join node so later edits
                        // can locate the clause it came from.
                        erdJoin.setUserData(join);
                    }

                }
            }

            // Automatic aliasing applies only to a query with exactly one table in FROM and no
            // joins, when the preference is on and the table has no alias yet.
            if (allEntities.size() == 1 && mainEntity != null && fromItem instanceof Table mainTable) {
                // Single source - fix aliases
                if (prefStore.getBoolean("vqb.add.aliases.always") && mainTable.getAlias() == null) {
                    // The new alias is written in three places, on the entity, on the Table node
                    // and through VQBUtils into queryInfo, so the diagram and the SQL text agree.
                    String entityAlias = VQBUtils.generateEntityAlias(
                        diagram,
                        allEntities,
                        (DBSEntity) mainEntity.getObject(),
                        syntaxManager);
                    mainEntity.setAlias(entityAlias);
                    // Update alias in FROM part
                    mainTable.setAlias(new Alias(entityAlias, false));
                    VQBUtils.updateTableAlias(queryInfo, mainTable, mainTable.getAlias());
                }
            }

            // Runs after aliases are settled so qualifiers such as "o.id" can be matched against
            // entity aliases.
            updateAttributesState(plainSelect, mainEntity, allEntities);

            // Add relations from metadata (if possible)
            for (ERDEntity entity : allEntities) {
                // Metadata relations are added only after all entities exist, so relations between
                // any two query tables can be found.
                entity.addModelRelations(monitor, diagram, false, false);
            }

            // Hide unused columns
            diagram.getContentProvider().hideUnusedColumns(monitor, allEntities);

        } else {
            // Loading throws on non-plain statements, while updateDiagramFromQuery only logs them.
            throw new DBException("Query is not a plain select: " + statement);
        }
    }

    /**
     * Handles two SELECT item kinds: a table wildcard like "o.*" checks every attribute of that
     * entity, and a plain column checks one attribute and copies its alias. Other items, such as
     * function calls, are left unchanged.
     */
    private void updateAttributesState(PlainSelect plainSelect, ERDEntity mainEntity, List<ERDEntity> allEntities) {
        List<SelectItem<?>> selectItems = plainSelect.getSelectItems();
        if (selectItems != null) {
            for (SelectItem<?> item : selectItems) {
                Expression itemExpression = item.getExpression();
                if (itemExpression instanceof AllTableColumns atc) {
                    Table table = atc.getTable();
                    ERDEntity attrEntity = findEntityByTable(allEntities, mainEntity, table);
                    if (attrEntity != null) {
                        for (ERDEntityAttribute attr : attrEntity.getAttributes()) {
                            attr.setChecked(true);
                            // Each attribute keeps the SelectItem it came from, so a wildcard's
                            // attributes all share one item.
                            attr.setUserData(item);
                        }
                    } else {
                        log.debug("Can't detect selected table " + item);
                    }
                } else if (itemExpression instanceof Column column) {
                    Pair<ERDEntity, ERDEntityAttribute> src = resolveEntityAttribute(column, mainEntity, allEntities);
                    if (src != null && src.getSecond() != null) {
                        ERDEntityAttribute erdAttr = src.getSecond();
                        erdAttr.setChecked(true);
                        erdAttr.setUserData(item);
                        Alias itemAlias = item.getAlias();
                        if (itemAlias != null && !CommonUtils.isEmpty(itemAlias.getName())) {
                            erdAttr.setAlias(itemAlias.getName());
                        }
                    } else {
                        log.debug("Can't resolve source attribute for column : " + itemExpression);
                    }
                }
            }
        }
    }

    /**
     * Returns the entity and attribute for a column, or null when no entity is found. A qualified
     * column whose entity is found but which has no matching attribute gives a pair whose second
     * element is null, and callers must check that.
     */
    private Pair<ERDEntity, ERDEntityAttribute> resolveEntityAttribute(Column column, ERDEntity mainEntity, List<ERDEntity> allEntities) {
        String columnName;
        if (dataSource != null) {
            // Column names are unquoted with the data source's rules when one exists, otherwise by
            // stripping double quotes.
            columnName = DBUtils.getUnQuotedIdentifier(dataSource, column.getColumnName());
        } else {
            columnName = DBUtils.getUnQuotedIdentifier(column.getColumnName(), "\"", "\"");
        }
        Table columnTable = column.getTable();
        Pair<ERDEntity, ERDEntityAttribute> result = null;
        if (columnTable != null) {
            ERDEntity attrEntity = findEntityByTable(allEntities, mainEntity, columnTable);
            if (attrEntity == null) {
                // An unmatched qualifier falls back to the main entity only when it is the sole
                // entity, since there is then nowhere else the column could come from.
                if (mainEntity != null && allEntities.size() == 1) {
                    // Find attribute in main entity
                    attrEntity = mainEntity;
                } else {
                    log.debug("Can't resolve table reference " + columnTable);
                }
            }
            if (attrEntity != null) {
                ERDEntityAttribute erdAttr = DBUtils.findObject(attrEntity.getAttributes(), columnName, true);
                if (erdAttr == null) {
                    log.debug("Can't resolve table attribute " + columnName);
                }
                result = new Pair<>(attrEntity, erdAttr);
            }
        } else {
            // Find in all tables
            for (ERDEntity entity : allEntities) {
                ERDEntityAttribute attr = DBUtils.findObject(entity.getAttributes(), columnName, true);
                if (attr != null) {
                    if (result == null) {
                        result = new Pair<>(entity, attr);
                    } else {
                        log.debug("Can't resolve table by attribute " + columnName);
                    }
                }
            }
        }
        return result;
    }

    // Try to detect join conditions from expression like: JOIN t1,t2 where t1.colX = t1.colY
    private ERDJoin addJoinOnCondition(ERDJoin join, List<ERDEntity> allEntities, ERDEntity joinedEntity, ERDEntity mainEntity, Expression expr) {
        Expression leftExpression = extractLeftExpression(expr);
        Expression rightExpression = extractRightExpression(expr);
        // The operator is read inside single-element parentheses too, as the operands are.
        Expression condition = unwrapParentheses(expr);
        if (condition instanceof AndExpression || condition instanceof OrExpression) {
            join = addJoinOnCondition(join, allEntities, joinedEntity, mainEntity, leftExpression);
            join = addJoinOnCondition(join, allEntities, joinedEntity, mainEntity, rightExpression);
        } else if (condition instanceof EqualsTo && leftExpression instanceof Column && rightExpression instanceof Column) {
            Pair<ERDEntity, ERDEntityAttribute> leftSrc = resolveEntityAttribute((Column) leftExpression, mainEntity, allEntities);
            Pair<ERDEntity, ERDEntityAttribute> rightSrc = resolveEntityAttribute((Column) rightExpression, mainEntity, allEntities);
            // Both sides must resolve to entities, and at least one of them must be the joined
            // entity; equalities between two other tables are ignored for this join.
            if (leftSrc != null && rightSrc != null &&
                leftSrc.getFirst() != null && rightSrc.getFirst() != null &&
                (leftSrc.getFirst() == joinedEntity || rightSrc.getFirst() == joinedEntity)) {
                String leftColumnName = ((Column) leftExpression).getColumnName();
                String rightColumnName = ((Column) rightExpression).getColumnName();
                if (!CommonUtils.isEmpty(leftColumnName) && !CommonUtils.isEmpty(rightColumnName)) {
                    if (leftSrc.getSecond() != null && rightSrc.getSecond() != null) {
                        if (queryInfo != null) {
                            // The equality is removed from the query's WHERE handling because it
                            // now lives on the diagram join instead.
                            queryInfo.excludeWhereCondition(expr);
                        }
                        // The joined entity is put on the left when the pair is main-to-joined.
                        // For example, with joined b and main a, "a.id = b.a_id" becomes a join
                        // from b to a with condition b.a_id to a.id.
                        if (rightSrc.getFirst() == joinedEntity && leftSrc.getFirst() == mainEntity) {
                            // Swap a bit
                            Pair<ERDEntity, ERDEntityAttribute> tmp = leftSrc;
                            leftSrc = rightSrc;
                            rightSrc = tmp;
                        }

                        if (join == null) {
                            join = new ERDJoin(leftSrc.getFirst(), rightSrc.getFirst(), false);
                        }
                        join.addCondition(leftSrc.getSecond(), rightSrc.getSecond());
                    }
                }
            }
        }
        return join;
    }

    /**
     * Gives the left operand of the unwrapped binary expression, or null for leaves. A null
     * operand makes the recursive call fall through and return the join unchanged.
     */
    private Expression extractLeftExpression(Expression expr) {
        return unwrapParentheses(expr) instanceof BinaryExpression bin ? bin.getLeftExpression() : null;
    }

    private Expression extractRightExpression(Expression expr) {
        return unwrapParentheses(expr) instanceof BinaryExpression bin ? bin.getRightExpression() : null;
    }

    /**
     * Peels any depth of single-element parentheses, so "((a.x = b.y))" yields the equality; a
     * multi-element list such as a tuple "(a, b)", or an empty one, is returned as it stands.
     */
    private static Expression unwrapParentheses(Expression expr) {
        while (expr instanceof ParenthesedExpressionList<?> parenthesedExpressionList) {
            if (parenthesedExpressionList.size() != 1) {
                break;
            }
            expr = (Expression) parenthesedExpressionList.getFirst();
        }
        return expr;
    }

    /**
     * Anything that is not a BinaryExpression yields null, which sends the caller to its default
     * main-entity link.
     */
    private ERDJoin addJoinOnExpression(List<ERDEntity> allEntities, ERDEntity joinedEntity, Expression joinExpression) {
        if (joinExpression instanceof BinaryExpression binaryExpression) {
            return makeJoinFromCondition(null, allEntities, joinedEntity, binaryExpression);
        } else {
            return null;
        }
    }

    /**
     * Builds a join from an ON clause. AND is split recursively, and a column equality creates or
     * extends the join. Any other binary expression, OR included, is kept whole as a raw
     * condition, but only if the join already exists.
     */
    private ERDJoin makeJoinFromCondition(ERDJoin join, List<ERDEntity> allEntities, ERDEntity joinedEntity, BinaryExpression joinExpression) {
        Expression leftExpression = joinExpression.getLeftExpression();
        Expression rightExpression = joinExpression.getRightExpression();
        if (joinExpression instanceof AndExpression) {
            if (joinExpression.getLeftExpression() instanceof BinaryExpression binaryExpression) {
                join = makeJoinFromCondition(join, allEntities, joinedEntity, binaryExpression);
            }
            if (joinExpression.getRightExpression() instanceof BinaryExpression rightBinaryExpression) {
                join = makeJoinFromCondition(join, allEntities, joinedEntity, rightBinaryExpression);
            }
        } else if (joinExpression instanceof EqualsTo && leftExpression instanceof Column leftColumn && rightExpression instanceof Column rightColumn) {
            // The joined entity is passed as the main-entity hint, so a bare or unmatched
            // qualifier falls back to it when it is the only entity.
            Pair<ERDEntity, ERDEntityAttribute> leftSrc = resolveEntityAttribute(leftColumn, joinedEntity, allEntities);
            Pair<ERDEntity, ERDEntityAttribute> rightSrc = resolveEntityAttribute(rightColumn, joinedEntity, allEntities);
            if (leftSrc != null && rightSrc != null) {
                // Operand expressions are swapped together with the resolved pairs so that column
                // names stay aligned with their attributes.
                if (joinedEntity == rightSrc.getFirst()) {
                    Pair<ERDEntity, ERDEntityAttribute> tmp = leftSrc;
                    leftSrc = rightSrc;
                    rightSrc = tmp;
                    Expression tmpExp = leftExpression;
                    leftExpression = rightExpression;
                    rightExpression = tmpExp;
                }
                // The join is created as soon as both sides resolve, even when the attributes are
                // then missing, so it may carry no column condition.
                if (join == null) {
                    join = new ERDJoin(leftSrc.getFirst(), rightSrc.getFirst(), false);
                }
                String leftColumnName = ((Column) leftExpression).getColumnName();
                String rightColumnName = ((Column) rightExpression).getColumnName();
                if (!CommonUtils.isEmpty(leftColumnName) && !CommonUtils.isEmpty(rightColumnName)) {
                    if (leftSrc.getSecond() != null && rightSrc.getSecond() != null) {
                        join.addCondition(leftSrc.getSecond(), rightSrc.getSecond());
                    }
                }
            }
        } else {
            // Order matters: in "ON a.x > 5 AND a.id = b.id" the comparison is visited before any
            // join exists and is dropped, while the equality then creates the join.
            if (join != null) {
                join.addCondition(joinExpression);
            }
        }
        return join;
    }

    /**
     * Lookup order: a reference with neither alias nor name returns mainEntity. Then an
     * exact alias match. Then the table name compared against entity aliases, which covers
     * qualifiers like "o.id" or "o.*", where the alias arrives as the table name. Then catalog and
     * schema filters, when given. Then the entity name.
     */
    private ERDEntity findEntityByTable(List<ERDEntity> allEntities, ERDEntity mainEntity, Table table) {
        if (table == null) {
            return null;
        }
        String alias = table.getAlias() != null ? table.getAlias().getName() : null;
        // Quoting is judged on the raw name, so quoted "Orders" must match exactly, while unquoted
        // orders also matches ORDERS through the case-insensitive check at the end.
        boolean caseSensitive = identifierDetector.isQuoted(table.getName());
        String tableName;
        if (dataSource != null) {
            tableName = DBUtils.getUnQuotedIdentifier(dataSource, table.getName());
        } else {
            tableName = DBUtils.getUnQuotedIdentifier(table.getName(), "\"", "\"");
        }
        // The schema qualifier is unquoted like the table name, while the catalog qualifier is
        // compared as written.
        String tableSchemaName = table.getSchemaName();
        if (tableSchemaName != null) {
            if (dataSource != null) {
                tableSchemaName = DBUtils.getUnQuotedIdentifier(dataSource, tableSchemaName);
            } else {
                tableSchemaName = DBUtils.getUnQuotedIdentifier(tableSchemaName, "\"", "\"");
            }
        }
        if (CommonUtils.isEmpty(alias) && CommonUtils.isEmpty(tableName)) {
            return mainEntity;
        }
        if (!CommonUtils.isEmpty(alias)) {
            for (ERDEntity erdEntity : allEntities) {
                if (alias.equals(erdEntity.getAlias())) {
                    return erdEntity;
                }
            }
        }
        for (ERDEntity erdEntity : allEntities) {
            if (tableName.equals(erdEntity.getAlias())) {
                return erdEntity;
            }
            DBSEntity entity = (DBSEntity) erdEntity.getObject();
            if (table.getDatabase() != null && !CommonUtils.isEmpty(table.getDatabase().getDatabaseName())) {
                DBSCatalog catalog = DBUtils.getParentOfType(DBSCatalog.class, entity);
                // Once a catalog qualifier is given, entities with no catalog parent are always
                // skipped.
                if (catalog == null || !catalog.getName().equals(table.getDatabase().getDatabaseName())) {
                    continue;
                }
            }
            if (!CommonUtils.isEmpty(tableSchemaName)) {
                DBSSchema schema = DBUtils.getParentOfType(DBSSchema.class, entity);
                if (schema == null || !schema.getName().equals(tableSchemaName)) {
                    continue;
                }
            }
            if (entity.getName().equals(tableName)) {
                return erdEntity;
            }
            if (!caseSensitive && entity.getName().equalsIgnoreCase(tableName)) {
                return erdEntity;
            }
        }
        return null;
    }

    /**
     * Resolves a FROM or JOIN table through the connection's metadata, wraps it as a diagram
     * entity carrying the item's alias, and adds it to the diagram. Non-table items, a missing
     * queryInfo or a missing data source give null; a table that cannot be found, or that is not
     * an entity, throws.
     */
    private ERDEntity addQuerySourceItem(DBRProgressMonitor monitor, ERDDiagram diagram, FromItem fromItem) throws DBException {
        if (fromItem instanceof Table table) {
            if (queryInfo == null) {
                return null;
            }
            // Reads the data source from queryInfo again, shadowing the field, and refuses to work
            // without it.
            DBPDataSource dataSource = queryInfo.getQuery().getDataSource();
            if (dataSource == null) {
                log.error("Can't create query builder without live connection");
                return null;
            }
            DBSObject object = SQLSemanticUtils.findObjectForTableNode(monitor, executionContext, dataSource, identifierDetector, table);
            if (object instanceof DBSEntity) {
                ERDEntity entity = ERDUtils.makeEntityFromObject(monitor, diagram, Collections.emptyList(), (DBSEntity) object, fromItem);
                if (entity == null) {
                    log.error("Can't create diagram entity from the object.");
                    return null;
                }
                if (fromItem.getAlias() != null) {
                    entity.setAlias(fromItem.getAlias().getName());
                }
                diagram.addEntity(entity, false);
                return entity;
            } else {
                throw new DBException("Can't find table '" + table + "' in the database");
            }
        } else {
            return null;
        }
    }

}
