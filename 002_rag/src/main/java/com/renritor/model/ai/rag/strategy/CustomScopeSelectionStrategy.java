/*
 * Selects database objects for retrieval only from the custom entities set on the AI context. It
 * expands them into individual entities keyed by RAGObjectKey, asks the embedding storage for the
 * closest records among those keys, and maps the record keys back to objects.
 */
package com.renritor.model.ai.rag.strategy;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.RAGObjectKey;
import com.renritor.model.ai.rag.RAGRelevantRecordFilter;
import com.renritor.model.ai.rag.RAGUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class CustomScopeSelectionStrategy implements SelectionStrategy {

    private final RAGEmbeddingStorage embeddingStorage;

    public CustomScopeSelectionStrategy(RAGEmbeddingStorage embeddingStorage) {
        this.embeddingStorage = embeddingStorage;
    }

    @Override
    public List<DBSObject> selectObjectsForScope(@NotNull DBRProgressMonitor monitor,
                                                 @NotNull List<float[]> queryEmbeddings,
                                                 @NotNull AIDatabaseContext originalContext) throws DBException {
        var customEntities = originalContext.getCustomEntities();
        // With no custom entities, whether null or empty, no storage lookup happens and an empty
        // list comes back.
        if (customEntities != null && !customEntities.isEmpty()) {
            var dataSource = originalContext.getExecutionContext().getDataSource();
            // Containers in the custom entities are flattened before keying. If two entities
            // produce the same key, Collectors.toMap throws IllegalStateException.
            var entityKeyMap = RAGUtils.flattenContainers(monitor, customEntities).stream()
                .collect(Collectors.toMap(
                    it -> RAGObjectKey.fromEntity(dataSource, it),
                    obj -> obj));
            var result = new ArrayList<DBSObject>();
            for (var embedding : queryEmbeddings) {
                // The filter limits the search to the custom entity keys and asks for
                // DEFAULT_TOP_K records per query embedding.
                var records = embeddingStorage.findRelevantRecords(
                    new RAGRelevantRecordFilter(entityKeyMap.keySet(), embedding, DEFAULT_TOP_K));
                // Results are not deduplicated across embeddings. For example, three embeddings
                // that each match the same table add that table three times.
                records.forEach(
                    r -> result.add(entityKeyMap.get(r.key()))
                );

            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }
}
