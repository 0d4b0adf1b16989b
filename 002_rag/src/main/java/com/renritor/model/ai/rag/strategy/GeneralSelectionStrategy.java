/*
 * Selects database objects for retrieval from everything under the context's scope object. It keys
 * every flattened entity, searches the embedding storage by the scope object's key prefix for each
 * query embedding, and keeps the first matches that map back to a known entity. Each kept entity
 * also brings in the entities it references, and the result is merged by key so each object
 * appears once.
 */
package com.renritor.model.ai.rag.strategy;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.RAGObjectKey;
import com.renritor.model.ai.rag.RAGPrefixRelevantRecordFilter;
import com.renritor.model.ai.rag.RAGUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.virtual.DBVUtils;

public class GeneralSelectionStrategy implements SelectionStrategy {

    /**
     * This is a wider candidate pool than DEFAULT_TOP_K, so that records without a matching scope
     * entity can be skipped and up to five usable ones still found.
     */
    private static final int RETRIEVE_COUNT = 100;
    private final RAGEmbeddingStorage embeddingStorage;

    public GeneralSelectionStrategy(@NotNull RAGEmbeddingStorage embeddingStorage) {
        this.embeddingStorage = embeddingStorage;
    }

    @Override
    public List<DBSObject> selectObjectsForScope(@NotNull DBRProgressMonitor monitor,
                                                 @NotNull List<float[]> queryEmbeddings,
                                                 @NotNull AIDatabaseContext originalContext) throws DBException {
        var dataSource = originalContext.getExecutionContext().getDataSource();
        var entityKeyMap = RAGUtils.flattenContainers(monitor, List.of(originalContext.getScopeObject())).stream()
            .collect(Collectors.toMap(
                obj -> RAGObjectKey.fromEntity(dataSource, obj),
                obj -> obj));
        // Called once, after the scope is flattened and before any reference lookups in the loop.
        originalContext.getScopeObject().cacheStructure(monitor, 4);

        var result = new HashMap<RAGObjectKey, DBSObject>();

        for (var embedding : queryEmbeddings) {
            var records = embeddingStorage.findRelevantRecords(
                new RAGPrefixRelevantRecordFilter(
                    RAGObjectKey.fromEntity(dataSource, originalContext.getScopeObject()),
                    embedding, RETRIEVE_COUNT));
            int selectionCount = 0;
            // Only records that resolve to a scope entity count toward the limit. For example, if
            // the first three records have unknown keys, records four through eight are selected,
            // and fewer than five are taken when the 100 retrieved run out.
            for (var it = records.iterator(); selectionCount < DEFAULT_TOP_K && it.hasNext(); ) {
                var record = it.next();
                var dbsEntity = entityKeyMap.get(record.key());
                if (dbsEntity == null) {
                    continue;
                }
                // putIfAbsent keeps the first object stored for a key, so later embeddings cannot
                // replace it. The final list follows HashMap order, not relevance order.
                extendWithReferences(monitor, dbsEntity).forEach(
                    e  -> result.putIfAbsent(RAGObjectKey.fromEntity(dataSource, e), e));
                selectionCount++;
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Collects the non-null associated entities of all of the entity's references, then appends
     * the entity itself last. Referenced entities are not checked against the scope map.
     */
    private static List<DBSEntity> extendWithReferences(@NotNull DBRProgressMonitor monitor, @NotNull DBSEntity entity) {
        List<DBSEntity> result = new ArrayList<>();
        DBVUtils.getAllReferences(monitor, entity).stream()
            .map(DBSEntityAssociation::getAssociatedEntity)
            .filter(Objects::nonNull)
            .forEach(result::add);
        result.add(entity);
        return result;
    }
}
