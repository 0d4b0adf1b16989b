/*
 * Turns a visual query diagram into a SQL SELECT: the checked attributes of every entity become
 * the select list, entities none of whose associations is a join become comma-separated FROM
 * items, and each entity that joins one of those roots is appended as a JOIN.
 * generateQueryFromDiagram walks the entities once for the select list and once to build a map
 * from join target to joining sources, then passes each group of joins to generateJoin, which
 * writes into the same StringBuilder. The data source given at construction quotes attribute names
 * and owns the returned SQLQuery.
 */
package com.renritor.model.sql.vqb.builder;

import com.renritor.model.sql.vqb.model.ERDJoin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.erd.ERDAssociation;
import org.jkiss.dbeaver.model.erd.ERDDiagram;
import org.jkiss.dbeaver.model.erd.ERDEntity;
import org.jkiss.dbeaver.model.erd.ERDEntityAttribute;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.sql.parser.SQLIdentifierDetector;
import org.jkiss.utils.CommonUtils;

public class VQBQueryGenerator {

    private static final Log log = Log.getLog(VQBQueryGenerator.class);

    private DBPDataSource dataSource;
    private SQLIdentifierDetector identifierDetector;

    /**
     * One select-list entry; a null attribute stands for the whole entity and is written as
     * prefix.*.
     */
    private static class SelectItemInfo {
        ERDEntityAttribute attribute;
        ERDEntity entity;

        public SelectItemInfo(ERDEntityAttribute attribute, ERDEntity entity) {
            this.attribute = attribute;
            this.entity = entity;
        }
    }

    public VQBQueryGenerator(DBPDataSource dataSource) {
        this.dataSource = dataSource;
        SQLDialect dialect = SQLUtils.getDialectFromDataSource(dataSource);
        this.identifierDetector = new SQLIdentifierDetector(dialect);
    }

    public SQLQuery generateQueryFromDiagram(DBRProgressMonitor monitor, ERDDiagram diagram) {
        List<ERDEntity> entities = diagram.getEntities();
        StringBuilder sqlText = new StringBuilder();

        sqlText.append("SELECT");
        List<SelectItemInfo> allCheckedAttrs = new ArrayList<>();
        for (ERDEntity entity : entities) {
            List<ERDEntityAttribute> checkedAttributes = entity.getCheckedAttributes();
            // When every attribute is checked the entity collapses to one prefix.* item, and an
            // entity with no attributes also lands here because zero equals zero. Example: 3 of 3
            // checked gives orders.*, while 2 of 3 gives two column items.
            if (checkedAttributes.size() == entity.getAttributes().size()) {
                allCheckedAttrs.add(new SelectItemInfo(null, entity));
            } else {
                for (ERDEntityAttribute attr : checkedAttributes) {
                    allCheckedAttrs.add(new SelectItemInfo(attr, entity));
                }
            }
        }
        // Nothing checked anywhere, including a diagram with no entities, yields SELECT * rather
        // than an empty list.
        if (allCheckedAttrs.size() == 0) {
            sqlText.append(" *");
        } else {
            // Sort them according to attribute order
            allCheckedAttrs.sort((o1, o2) -> {
                // Whole-entity items sort before column items, and List.sort is stable, so ties
                // keep diagram order. Columns of different entities interleave by order value,
                // e.g. orders 2 and 1 put the order-1 column first.
                if (o1.attribute == o2.attribute) {
                    return 0;
                }
                if (o1.attribute == null) {
                    return -1;
                }
                if (o2.attribute == null) {
                    return 1;
                }
                return o1.attribute.getOrder() - o2.attribute.getOrder();
            });
            // List of selected attrs
            for (int i = 0; i < allCheckedAttrs.size(); i++) {
                SelectItemInfo item = allCheckedAttrs.get(i);
                if (i > 0) {
                    sqlText.append(",");
                }
                sqlText.append("\n\t");
                // Columns are qualified by the entity alias when one is set, otherwise by the
                // entity's full DML name.
                if (!CommonUtils.isEmpty(item.entity.getAlias())) {
                    sqlText.append(item.entity.getAlias());
                } else {
                    sqlText.append(DBUtils.getObjectFullName(item.entity, DBPEvaluationContext.DML));
                }
                sqlText.append(".");
                if (item.attribute == null) {
                    sqlText.append("*");
                } else {
                    sqlText.append(DBUtils.getQuotedIdentifier(dataSource, item.attribute.getName()));
                }
            }
        }

        sqlText.append("\n");

        // Build join tree
        List<ERDEntity> rootEntities = new ArrayList<>();
        // Maps each join target to the distinct source entities that join it; sources keep the
        // order they were met in, so JOINs come out in diagram order.
        Map<ERDEntity, List<ERDEntity>> joinedEntities = new HashMap<>();
        for (ERDEntity entity : entities) {
            boolean hasJoins = false;
            for (ERDAssociation assoc : entity.getAssociations()) {
                if (assoc instanceof ERDJoin) {
                    hasJoins = true;
                    // The source is added once, however many of its associations join this target.
                    List<ERDEntity> joinList = joinedEntities.computeIfAbsent((ERDEntity) assoc.getTargetEntity(), k -> new ArrayList<>());
                    if (!joinList.contains(assoc.getSourceEntity())) {
                        joinList.add((ERDEntity) assoc.getSourceEntity());
                    }
                }
            }
            // An entity counts as a root only when none of its associations is a join, so the
            // source of any join is never listed in FROM.
            if (!hasJoins) {
                rootEntities.add(entity);
            }
        }

        // Roots are comma-separated, so several unrelated roots form a cross product; each is
        // named by its underlying object's full name plus its alias.
        sqlText.append("FROM ");
        for (int i = 0; i < rootEntities.size(); i++) {
            if (i > 0) {
                sqlText.append(",");
            }
            sqlText.append("\n\t");
            ERDEntity entity = rootEntities.get(i);
            sqlText.append(DBUtils.getObjectFullName((DBPNamedObject) entity.getObject(), DBPEvaluationContext.DML));
            if (!CommonUtils.isEmpty(entity.getAlias())) {
                sqlText.append(" ").append(entity.getAlias());
            }
        }
        sqlText.append("\n");

        // Only entities whose join target is a root get a JOIN clause, one per joined entity.
        // Example: with A joining B and B joining nothing, FROM lists B and JOIN A follows.
        for (ERDEntity rootEntity : rootEntities) {
            List<ERDEntity> joinedList = joinedEntities.get(rootEntity);
            if (joinedList != null) {
                for (ERDEntity joinedEntity : joinedList) {
                    // Find associations
                    List<ERDJoin> joins = new ArrayList<>();
                    // Every ERDJoin of the joined entity that points at this root goes into one JOIN.
                    for (ERDAssociation assoc : joinedEntity.getAssociations()) {
                        if (assoc instanceof ERDJoin && assoc.getTargetEntity() == rootEntity) {
                            joins.add((ERDJoin)assoc);
                        }
                    }
                    // With no matching join nothing is written for this entity; the case is only
                    // logged at debug level.
                    if (joins.isEmpty()) {
                        log.debug("Can't find join for " + joinedEntity + " with " + rootEntity);
                    } else {
                        generateJoin(sqlText, joins);
                    }
                }
            }
        }

        return new SQLQuery(dataSource, sqlText.toString());
    }

    /**
     * Appends "JOIN source [alias] ON ..." with the joins' source as the joined table and their
     * target as the table already present, and the conditions of all the joins ANDed.
     */
    private void generateJoin(StringBuilder sqlText, List<ERDJoin> joins) {
        // The first join's source and target stand for the whole list; the caller groups joins
        // found on one entity that target one root.
        ERDEntity leftEntity = joins.getFirst().getSourceEntity();
        ERDEntity rightEntity = joins.getFirst().getTargetEntity();

        sqlText.append("JOIN ").append(DBUtils.getObjectFullName(leftEntity, DBPEvaluationContext.DML));
        // Prefixes follow the select-list rule, alias if set, else full DML name; only the joined
        // side prints its alias here, since the root printed its own in FROM.
        String leftPrefix = "", rightPrefix = "";
        if (!CommonUtils.isEmpty(leftEntity.getAlias())) {
            sqlText.append(" ").append(leftEntity.getAlias());
            leftPrefix = leftEntity.getAlias();
        } else {
            leftPrefix = DBUtils.getObjectFullName(leftEntity, DBPEvaluationContext.DML);
        }
        if (!CommonUtils.isEmpty(rightEntity.getAlias())) {
            rightPrefix = rightEntity.getAlias();
        } else {
            rightPrefix = DBUtils.getObjectFullName(rightEntity, DBPEvaluationContext.DML);
        }
        sqlText.append("\n\tON  ");
        String separator = "";
        for (ERDJoin join : joins) {
            List<ERDEntityAttribute> srcAttrs = join.getSourceAttributes();
            List<ERDEntityAttribute> targetAttrs = join.getTargetAttributes();
            // Attributes pair by index, source i with target i, and the target list is read at
            // each source index. Example: sources (a1, a2), targets (b1, b2), aliases s and t give
            // s.a1 = t.b1 AND s.a2 = t.b2.
            for (int i = 0; i < srcAttrs.size(); i++) {
                ERDEntityAttribute srcAttr = srcAttrs.get(i);
                ERDEntityAttribute targetAttr = targetAttrs.get(i);
                sqlText.append(separator);
                // The separator stays AND once set and is not reset per join, so conditions from
                // several joins chain into one ON clause.
                separator = " AND ";
                sqlText.append(leftPrefix).append(".").append(DBUtils.getQuotedIdentifier(dataSource, srcAttr.getName()));
                sqlText.append(" = ");
                sqlText.append(rightPrefix).append(".").append(DBUtils.getQuotedIdentifier(dataSource, targetAttr.getName()));

            }
        }
        sqlText.append("\n");
    }

}
