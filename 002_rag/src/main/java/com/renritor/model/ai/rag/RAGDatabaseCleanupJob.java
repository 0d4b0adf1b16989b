/*
 * Daily job that deletes stored embeddings of datasources unused for thirty days, asking the
 * storage for stale datasource keys and then removing their records.
 */
package com.renritor.model.ai.rag;

import com.renritor.model.ai.rag.storage.RAGAbstractEmbeddingStorage;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.PeriodicJob;

public class RAGDatabaseCleanupJob extends PeriodicJob {

    private static final Log log = Log.getLog(RAGDatabaseCleanupJob.class);

    /**
     * Age cutoff: datasources not used since now minus this are stale.
     */
    private final static Duration CLEANUP_INTERVAL = Duration.ofDays(30);

    private final RAGAbstractEmbeddingStorage storage;

    public RAGDatabaseCleanupJob(DBPPlatform platform, RAGAbstractEmbeddingStorage storage) {
        // One-day period given to PeriodicJob, so stale data is checked far more often than the
        // thirty-day cutoff.
        super("RAG DB data cleanup", platform, Duration.ofDays(1));
        this.storage = storage;
    }

    @Override
    protected void doJob(DBRProgressMonitor monitor) {
        log.debug("Starting RAG DB cleanup job");
        try {
            List<RAGDataSourceKey> staleDatasources = storage.findStaleDataSources(Instant.now().minus(CLEANUP_INTERVAL));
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
