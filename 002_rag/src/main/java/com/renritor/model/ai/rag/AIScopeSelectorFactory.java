/*
 * Provides one process-wide scope selector. The first call looks up embedding storage on the
 * workspace and builds a RAGScopeSelector with an index builder and per-scope strategies. It falls
 * back to NoOpScopeSelector when storage is missing or setup throws. The result is cached
 * statically, so every factory instance returns the same selector afterwards.
 */
package com.renritor.model.ai.rag;

import com.renritor.model.ai.rag.strategy.CustomScopeSelectionStrategy;
import com.renritor.model.ai.rag.strategy.GeneralSelectionStrategy;
import com.renritor.model.ai.rag.strategy.SelectionStrategy;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.impl.AISchemaGeneratorImpl;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class AIScopeSelectorFactory {
    private static final Log log = Log.getLog(AIScopeSelectorFactory.class);

    private final AISchemaGeneratorImpl schemaGenerator = new AISchemaGeneratorImpl();

    /**
     * Static, so the selector is shared across factory instances; once set, even a
     * NoOpScopeSelector stays for the life of the process.
     */
    private static final AtomicReference<AIScopeSelector> CACHED_SCOPE_SELECTOR = new AtomicReference<>();
    /**
     * Four daemon worker threads, shared by every index builder this factory creates, so index
     * tasks still running do not prevent the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r);
        t.setName("ai-scope-selector-worker" + t.threadId());
        t.setDaemon(true);
        return t;
    });

    static {
        // Interrupts running index tasks when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(EXECUTOR_SERVICE::shutdownNow));
    }

    public AIScopeSelector getScopeSelector() {
        // updateAndGet may re-run this function under contention, so createScopeSelector can run
        // more than once concurrently while only one result is kept.
        return CACHED_SCOPE_SELECTOR.updateAndGet(existing -> {
            if (existing != null) {
                return existing;
            }
            return createScopeSelector();
        });
    }

    private AIScopeSelector createScopeSelector() {
        RAGEmbeddingStorage embeddingStorage = GeneralUtils.adapt(DBWorkbench.getPlatform().getWorkspace(), RAGEmbeddingStorage.class);
        if (embeddingStorage == null) {
            log.info("No RAG embedding storage adapter found in the current workspace. Using NoOpScopeSelector.");
            return new NoOpScopeSelector();
        }
        try {
            RAGIndexBuilder indexBuilder = new RAGIndexBuilder(embeddingStorage, new RAGObjectDescriber(schemaGenerator), EXECUTOR_SERVICE);

            Map<AIDatabaseScope, SelectionStrategy> strategyMap = Map.of(
                AIDatabaseScope.CURRENT_SCHEMA, new GeneralSelectionStrategy(embeddingStorage),
                AIDatabaseScope.CURRENT_DATABASE, new GeneralSelectionStrategy(embeddingStorage),
                AIDatabaseScope.CURRENT_DATASOURCE, new GeneralSelectionStrategy(embeddingStorage),
                AIDatabaseScope.CUSTOM, new CustomScopeSelectionStrategy(embeddingStorage)
            );

            return new RAGScopeSelector(
                indexBuilder,
                strategyMap
            );
        } catch (Exception e) {
            log.error("Error initializing RAG scope selector", e);
            return new NoOpScopeSelector();
        }
    }
}
