package com.renritor.model.ai.rag.storage;

import com.renritor.model.ai.rag.RAGDataSourceKey;
import com.renritor.model.ai.rag.RAGEmbeddingStorage;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.PeriodicJob;

/**
 * A periodic job that runs to clean up the backing store of the RAG system
 * by removing stale data.
 * <p>
 * The job runs daily and identifies/deletes data sources that have not been
 * accessed for {@link #CLEANUP_INTERVAL}.
 */
public class RAGDatabaseCleanupJob extends PeriodicJob {

    /**
     * Runs once a day. Data sources whose stats are older than 30 days are deleted.
     */
    private static final Log log = Log.getLog(RAGDatabaseCleanupJob.class);
    private static final Duration CLEANUP_INTERVAL = Duration.ofDays(30);

    private final RAGEmbeddingStorage storage;

    public RAGDatabaseCleanupJob(DBPPlatform platform, RAGEmbeddingStorage storage) {
        super("RAG DB data cleanup", platform, Duration.ofDays(1));
        this.storage = storage;
    }

    protected void doJob(DBRProgressMonitor monitor) {
        log.debug("Starting RAG DB cleanup job");
        try {
            // The cutoff is computed from the current time on each run.
            List<RAGDataSourceKey> staleDatasources = storage.findStaleDataSources(Instant.now().minus(CLEANUP_INTERVAL));
            // With nothing stale, the delete is skipped entirely.
            if (staleDatasources.isEmpty()) {
                log.debug("No stale RAG datasources found");
                return;
            }
            storage.deleteByDatasourceIds(staleDatasources);
        } catch (Exception e) {
            log.error("Error during RAG DB cleanup job", e);
        }
    }
}
