/*
 * Expands database objects into the leaf objects below them by walking containers recursively.
 * Objects that AIUtils marks as excludable are skipped together with everything under them.
 * flattenContainers then keeps only the entities from the result.
 */
package com.renritor.model.ai.rag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public final class RAGUtils {
    private RAGUtils() {}

    /**
     * Results follow input order, then depth-first child order; there is no de-duplication, so a
     * schema and one of its tables given together yield that table twice.
     */
    public static List<DBSEntity> flattenContainers(
        @NotNull DBRProgressMonitor monitor,
        @NotNull final Collection<DBSObject> objects
    ) throws DBException {
        final List<DBSEntity> scopeObjects = new ArrayList<>();

        for (DBSObject dbsObject : objects) {
            for (var object : flattenContainer(monitor, dbsObject)) {
                if (object instanceof DBSEntity dbsEntity) {
                    scopeObjects.add(dbsEntity);
                }
            }
        }

        return scopeObjects;
    }

    public static List<DBSObject> flattenContainer(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBSObject object
    ) throws DBException {
        // An excluded container prunes its whole subtree, not just itself.
        if (AIUtils.isExcludableObject(monitor, object)) {
            return List.of();
        }

        List<DBSObject> result = new ArrayList<>();

        if (object instanceof DBSObjectContainer container) {
            // Loads the container's structure into the cache before getChildren reads it.
            container.cacheStructure(monitor, 3);
            final var children = container.getChildren(monitor);
            // Null children are treated like an empty container, contributing nothing.
            if (children != null) {
                for (var it : children) {
                    result.addAll(flattenContainer(monitor, it));
                }
            }
        } else {
            // Any non-container is a leaf and is kept here, entity or not; filtering by type
            // happens in flattenContainers.
            result.add(object);
        }

        return result;
    }
}
