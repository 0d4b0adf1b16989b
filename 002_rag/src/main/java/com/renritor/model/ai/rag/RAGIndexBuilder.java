/*
 * Refreshes stored embeddings for database entities: the entity list is split into fixed-size
 * batches, each run as a task on the executor. A task describes its entities and keeps those whose
 * checksum or model differs from the stored record. It embeds them in requests that fit the
 * context limit and saves the results. The returned future sums the prompt tokens of all tasks.
 */
package com.renritor.model.ai.rag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.DummyTokenCounter;
import org.jkiss.dbeaver.model.ai.impl.TokenCounter;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class RAGIndexBuilder {
    private static final Log log = Log.getLog(RAGIndexBuilder.class);

    private final RAGEmbeddingStorage embeddingStorage;
    private final RAGObjectDescriber objectDescriber;

    /**
     * Used only by computeEmbeddings, to cut each text to the context limit and to size requests.
     */
    private final TokenCounter tokenCounter = new DummyTokenCounter();
    private final ExecutorService executor;

    public RAGIndexBuilder(RAGEmbeddingStorage embeddingStorage, RAGObjectDescriber objectDescriber, ExecutorService executor) {
        this.embeddingStorage = embeddingStorage;
        this.objectDescriber = objectDescriber;
        this.executor = executor;
    }

    public CompletableFuture<Integer> updateIndexAsyncFor(DBRProgressMonitor monitor,
                                                          AIEmbeddingGenerator embeddingGenerator,
                                                          AIEnginePropertiesEmbedding propertiesEmbedding,
                                                          List<DBSEntity> dbsObjects,
                                                          AIDatabaseContext ctx)
    {
        // An empty list gives a completed future of 0 and submits no task.
        if (dbsObjects.isEmpty()) {
            return CompletableFuture.completedFuture(0);
        }
        // For 450 entities and a batch size of 200 this yields three tasks of 200, 200 and 50
        // entities.
        List<List<DBSEntity>> batchedObjects = batchObjects(dbsObjects, propertiesEmbedding.getEmbeddingBatchSize());

        List<CompletableFuture<Integer>> futures = new ArrayList<>();
        for (List<DBSEntity> batch : batchedObjects) {
            futures.add(
                CompletableFuture.supplyAsync(() -> {
                    try {
                        return updateIndexFor(monitor, embeddingGenerator, propertiesEmbedding, batch, ctx);
                    } catch (DBException e) {
                        // The supplier cannot throw checked exceptions, so DBException is wrapped;
                        // the task future then completes exceptionally.
                        throw new RuntimeException(e);
                    }
                }, executor));
        }

        // If any task failed, allOf fails and so does the returned future, though batches that
        // finished have already saved their records; otherwise join cannot block, and counts like
        // 120, 80 and 0 sum to 200.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .reduce(0, Integer::sum)
            );
    }

    /**
     * Handles one batch and returns its prompt tokens, or 0 with no embedding call or save when
     * every entity is up to date.
     */
    private Integer updateIndexFor(DBRProgressMonitor monitor,
                                   AIEmbeddingGenerator embeddingGenerator,
                                   AIEnginePropertiesEmbedding propertiesEmbedding,
                                   Collection<DBSEntity> dbsObjects,
                                   AIDatabaseContext ctx) throws DBException
    {
        List<RAGObjectDescription> objectsToIndex = findObjectsToIndex(monitor, propertiesEmbedding.getEmbeddingModelName(), dbsObjects, ctx);
        if (objectsToIndex.isEmpty()) {
            return 0;
        }
        if (propertiesEmbedding.isLoggingEnabled()) {
            log.debug(". Found " + objectsToIndex.size() + " objects to index");
        }
        AIEmbeddingResponse vectorEmbeddings = computeEmbeddings(monitor, embeddingGenerator, propertiesEmbedding, objectsToIndex);

        // Vectors pair with descriptions by position, which holds because computeEmbeddings
        // appends responses in sending order; fewer vectors than texts makes get(i) throw
        // IndexOutOfBoundsException.
        List<RAGEmbeddedRecord> recordsToSave = buildEmbeddedRecords(
            propertiesEmbedding.getEmbeddingModelName(),
            objectsToIndex,
            vectorEmbeddings.vectors())
            ;

        // Tokens are reported only after the save succeeds; a save failure fails this batch's
        // task.
        embeddingStorage.save(recordsToSave);
        return vectorEmbeddings.promptTokens();
    }

    private static List<RAGEmbeddedRecord> buildEmbeddedRecords(
        String modelName,
        List<RAGObjectDescription> objectsToIndex,
        List<float[]> vectorEmbeddings)
    {
        List<RAGEmbeddedRecord> recordsToSave = new ArrayList<>();
        for (int i = 0; i < objectsToIndex.size(); i++) {
            RAGObjectDescription description = objectsToIndex.get(i);
            RAGEmbeddedRecord record = new RAGEmbeddedRecord(
                description.key(),
                description.checksum(),
                modelName,
                vectorEmbeddings.get(i));
            recordsToSave.add(record);
        }
        return recordsToSave;
    }

    private List<RAGObjectDescription> findObjectsToIndex(DBRProgressMonitor monitor,
                                                          String embeddingModelName,
                                                          Collection<DBSEntity> dbsObjects,
                                                          AIDatabaseContext dbContext) throws DBException
    {
        // Keys use the context's datasource for every entity; two entities with the same full id
        // in one batch make toMap throw IllegalStateException.
        Map<RAGObjectKey, DBSEntity> entitiesByKey = dbsObjects.stream()
            .collect(Collectors.toMap(it -> RAGObjectKey.fromEntity(dbContext.getExecutionContext().getDataSource(), it), it -> it));

        // Only stored records for this batch's keys are loaded; a duplicate key in the storage
        // result also makes toMap throw.
        Map<RAGObjectKey, RAGEmbeddedRecord> storedVectors = embeddingStorage.findByKeys(entitiesByKey.keySet())
            .stream()
            .collect(Collectors.toMap(RAGEmbeddedRecord::key, it -> it));

        List<RAGObjectDescription> objectsToUpdate = new ArrayList<>();
        for(Map.Entry<RAGObjectKey, DBSEntity> entry : entitiesByKey.entrySet()) {
            // Every entity is described, even unchanged ones, since the checksum comes from the
            // generated text.
            RAGObjectDescription description = objectDescriber.describe(monitor, entry.getValue(), dbContext);
            boolean checksumMatches = Optional.ofNullable(storedVectors.get(description.key()))
                .map(r -> r.checksum() == description.checksum())
                .orElse(false);

            boolean modelMatches = Optional.ofNullable(storedVectors.get(description.key()))
                .map(r -> embeddingModelName.equals(r.modelName()))
                .orElse(false);

            // Re-embedding is skipped only when a stored record has the same checksum and the same
            // model; a record stored under model m1 is redone once the model is m2, and an entity
            // with no record is always embedded.
            if (modelMatches && checksumMatches) {
                continue;
            }
            objectsToUpdate.add(description);
        }
        return objectsToUpdate;
    }

    /**
     * Packs the truncated texts, in order, into requests whose token counts sum to at most the
     * context limit, and merges the vectors and tokens of all responses.
     */
    private AIEmbeddingResponse computeEmbeddings(DBRProgressMonitor monitor,
                                                  AIEmbeddingGenerator embeddingGenerator,
                                                  AIEnginePropertiesEmbedding propertiesEmbedding,
                                                  List<RAGObjectDescription> objectsToIndex) throws DBException
    {
        List<float[]> vectors = new ArrayList<>();
        int totalTokens = 0;
        int currentContextTokens = 0;
        List<String> textsBatch = new ArrayList<>();
        for (RAGObjectDescription toIndex : objectsToIndex) {
            String text = tokenCounter.truncateToTokenLimit(toIndex.schema(), propertiesEmbedding.getEmbeddingContextLimit());
            int objectTokens = tokenCounter.count(text);

            // With a limit of 8000 and texts of 5000, 4000 and 3000 tokens, adding the second
            // overflows, so the first is sent alone; 4000 plus 3000 fits and goes in the final
            // request. The non-empty check lets a lone text through even when it fills the limit.
            if (currentContextTokens + objectTokens > propertiesEmbedding.getEmbeddingContextLimit()
                && !textsBatch.isEmpty()) {

                AIEmbeddingResponse embeddingResponse = embeddingGenerator.embedTexts(
                    monitor,
                    new AIEmbeddingRequest(textsBatch, AIEmbeddingPurpose.SEARCH_DOCUMENT)
                );
                vectors.addAll(embeddingResponse.vectors());
                totalTokens += embeddingResponse.promptTokens();
                textsBatch.clear();
                currentContextTokens = 0;
            }
            textsBatch.add(text);
            currentContextTokens += objectTokens;
        }
        if (!textsBatch.isEmpty()) {
            AIEmbeddingResponse embeddingResponse = embeddingGenerator.embedTexts(
                monitor,
                new AIEmbeddingRequest(textsBatch, AIEmbeddingPurpose.SEARCH_DOCUMENT)
            );
            vectors.addAll(embeddingResponse.vectors());
            totalTokens += embeddingResponse.promptTokens();
        }
        return new AIEmbeddingResponse(vectors, totalTokens, propertiesEmbedding.getEmbeddingModelName());
    }

    /**
     * Copies each subList so the async tasks hold lists independent of the caller's list;
     * batchSize must be positive, since 0 never advances the loop.
     */
    private List<List<DBSEntity>> batchObjects(List<DBSEntity> dbsObjects, int batchSize) {
        List<List<DBSEntity>> batches = new ArrayList<>();
        int total = dbsObjects.size();
        for (int i = 0; i < total; i += batchSize) {
            int toIndex = Math.min(i + batchSize, total);
            batches.add(new ArrayList<>(dbsObjects.subList(i, toIndex)));
        }
        return batches;
    }

}
