/*
 * Narrows an AI request's database scope to the entities most relevant to the user's messages,
 * using embeddings. select expands the scope objects into entities and keeps those inside the
 * scope. It then waits for the index update to finish, embeds the user messages, and asks the
 * strategy registered for the original scope to pick objects. The picked objects are filtered
 * against the scope again and become a CUSTOM context. The index builder and the strategy map are
 * fixed at construction and shared by every call.
 */
package com.renritor.model.ai.rag;

import com.renritor.model.ai.rag.strategy.SelectionStrategy;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageMeta;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class RAGScopeSelector implements AIScopeSelector {
    private static final Log log = Log.getLog(RAGScopeSelector.class);

    private final RAGIndexBuilder indexBuilder;
    /**
     * Keyed by the original context's scope; select looks up the strategy with
     * originalContext.getScope().
     */
    private final Map<AIDatabaseScope, SelectionStrategy> strategyMap;

    public RAGScopeSelector(RAGIndexBuilder indexBuilder, Map<AIDatabaseScope, SelectionStrategy> strategyMap) {
        this.indexBuilder = indexBuilder;
        this.strategyMap = strategyMap;
    }

    @Override
    public RAGResponse select (
        @NotNull DBRProgressMonitor monitor,
        @NotNull String engineId,
        @NotNull AIEmbeddingGenerator embeddingGenerator,
        @NotNull AIEnginePropertiesEmbedding propertiesEmbedding,
        @NotNull AIDatabaseContext originalContext,
        @NotNull List<AIMessage> messages
    ) throws DBException {
        // Captured before any work, so the reported duration covers flattening, indexing, query
        // embedding and selection.
        var start = Instant.now();

        // A CUSTOM scope starts from its explicit entity list, and requireNonNull throws if that
        // list is null; every other scope starts from its single scope object.
        final List<DBSObject> dbsObjects = originalContext.getScope() == AIDatabaseScope.CUSTOM
            ? Objects.requireNonNull(originalContext.getCustomEntities())
            : List.of(originalContext.getScopeObject());

        if (propertiesEmbedding.isLoggingEnabled()) {
            log.debug(". Collecting RAG entities for scope: " + originalContext.getScope());
        }

        // Containers are expanded recursively, non-entity leaves are dropped, and each entity is
        // checked against the context and its execution context.
        final List<DBSEntity> entities = RAGUtils
            .flattenContainers(monitor, dbsObjects).stream()
            .filter(entity -> AIUtils.isObjectInScope(originalContext, originalContext.getExecutionContext(), entity))
            .toList();
        // With nothing to index, the original context comes back with no metadata, and the index
        // builder and embedding generator are never called.
        if (entities.isEmpty()) {
            if (propertiesEmbedding.isLoggingEnabled()) {
                log.debug(". No RAG entities found to index");
            }
            return RAGResponse.zero(originalContext);
        }

        if (propertiesEmbedding.isLoggingEnabled()) {
            log.debug(". Collected " + entities.size() + " RAG entities to index");
        }

        // Blocks until the index update is done; the tokens it returns are added to the usage
        // reported at the end.
        final int indexTokens = updateIndex(monitor, embeddingGenerator, propertiesEmbedding, entities, originalContext);

        if (propertiesEmbedding.isLoggingEnabled()) {
            log.debug(". Compute embeddings for user messages");
        }

        // Only messages with the USER role are embedded; messages with any other role are left out
        // of the search query.
        final List<String> userMessages = messages.stream()
            .filter(it -> it.getRole() == AIMessageType.USER)
            .map(AIMessage::getContent)
            .toList();

        // SEARCH_QUERY purpose; the resulting vectors are what the strategy compares against the
        // index.
        final AIEmbeddingResponse embeddingResponse = embeddingGenerator.embedTexts(
            monitor, new AIEmbeddingRequest(userMessages, AIEmbeddingPurpose.SEARCH_QUERY)
        );

        if (propertiesEmbedding.isLoggingEnabled()) {
            log.debug(". Selecting relevant RAG scope for original scope: " + originalContext.getScope());
        }

        final SelectionStrategy selectionStrategy = strategyMap.get(originalContext.getScope());

        // The strategy's picks pass the same scope check as the indexed entities, so nothing
        // outside the original scope reaches the new context.
        final List<DBSObject> relevantObjects = selectionStrategy
            .selectObjectsForScope(monitor, embeddingResponse.vectors(), originalContext).stream()
            .filter(object -> AIUtils.isObjectInScope(originalContext, originalContext.getExecutionContext(), object))
            .toList();

        // Falls back to the original context with no metadata, even though the index may already
        // have been updated by this call.
        if (relevantObjects.isEmpty()) {
            return RAGResponse.zero(originalContext);
        }

        if (propertiesEmbedding.isLoggingEnabled()) {
            log.debug(". Selected " + relevantObjects.size() + " relevant RAG objects for scope: "
                + relevantObjects.stream().map(DBPNamedObject::getName).toList());
        }

        // Narrows to CUSTOM with exactly the relevant objects, keeping the data source and
        // execution context of the original request.
        final AIDatabaseContext databaseContext = new AIDatabaseContext.Builder(originalContext.getDataSource())
            .setScope(AIDatabaseScope.CUSTOM)
            .setCustomEntities(relevantObjects)
            .setExecutionContext(originalContext.getExecutionContext())
            .build();

        // Prompt tokens are the index tokens plus the query tokens, e.g. 1200 + 35 = 1235; the
        // other three usage counts are zero.
        return new RAGResponse(
            databaseContext,
            new AIMessageMeta(
                "embedding",
                engineId,
                propertiesEmbedding.getEmbeddingModelName(),
                new AIUsage(indexTokens + embeddingResponse.promptTokens(), 0, 0, 0),
                Duration.between(start, Instant.now()),
                0
            )
        );
    }

    /**
     * Runs the index builder and waits for it, returning the token count its future completes
     * with; any failure is logged and rethrown as a DBException.
     */
    private int updateIndex(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AIEmbeddingGenerator embeddingGenerator,
        @NotNull AIEnginePropertiesEmbedding propertiesEmbedding,
        @NotNull List<DBSEntity> dbsEntities,
        @NotNull AIDatabaseContext ctx
    ) throws DBException {
        if (propertiesEmbedding.isLoggingEnabled()) {
            log.debug(". Updating RAG index with " + embeddingGenerator.getClass().getSimpleName());
        }

        // The index is built asynchronously, but this call waits for the result
        final CompletableFuture<Integer> indexAsyncFor = indexBuilder.updateIndexAsyncFor(
            monitor, embeddingGenerator, propertiesEmbedding, dbsEntities, ctx
        );
        try {
            // whenComplete only logs the outcome; get then blocks, and an error or interruption
            // lands in the catch below.
            return indexAsyncFor.
                whenComplete((result, error) -> {
                    if (error != null) {
                        log.error("Error updating RAG index", error);
                    } else {
                        log.debug("RAG index updated successfully");
                    }
                })
                .get();
        } catch (Exception e) {
            // Covers ExecutionException, InterruptedException and any other exception from
            // waiting; the cause is kept in the DBException.
            log.error("Error updating RAG index", e);
            throw new DBException("Error updating RAG index", e);
        }
    }
}
