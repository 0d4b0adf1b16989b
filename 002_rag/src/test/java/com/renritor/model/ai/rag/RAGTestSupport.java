/*
 * Helpers shared by the RAG tests. platform replaces the global DBWorkbench platform with one
 * whose workspace is a fresh temporary folder, database writes a new SQLite file from DDL, and
 * dataSource and schemaContext wrap that file for the AI layer. Settings and RecordingGenerator
 * supply embedding settings that tests can change and a generator whose requests they can inspect.
 * platform must run before anything adapts the workspace, since it replaces what
 * DBWorkbench.getPlatform returns.
 */
package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The host's part in the RAG tests: a platform with a workspace, a database and its context. */
final class RAGTestSupport {
    private RAGTestSupport() {
    }

    /**
     * Returns the workspace folder; distributed controls whether the selector factory falls back
     * to NoOpScopeSelector.
     */
    static Path platform(boolean distributed) throws Exception {
        Path workspace = Files.createTempDirectory("rag-workspace");
        DBPApplication application = new DBPApplication();
        application.setDistributed(distributed);
        DBWorkbench.setPlatform(new DBPPlatform(application, new DBPWorkspace(workspace)));
        return workspace;
    }

    /**
     * Each call creates a new file, so tests never share source tables through it.
     */
    static String database(String... ddl) throws Exception {
        String url = "jdbc:sqlite:" + Files.createTempFile("rag-source", ".db");
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String sql : ddl) {
                statement.execute(sql);
            }
        }
        return url;
    }

    static JDBCDataSource dataSource(String url) throws Exception {
        // Project and source name are fixed, so stored object keys differ only by schema and table
        // name.
        return new JDBCDataSource(new DBPProject("project", null), "source", url, null, null);
    }

    /**
     * Scope CURRENT_SCHEMA over schema main, with the data source also acting as execution
     * context.
     */
    static AIDatabaseContext schemaContext(JDBCDataSource dataSource) {
        return new AIDatabaseContext.Builder(dataSource).setExecutionContext(dataSource)
            .setScope(AIDatabaseScope.CURRENT_SCHEMA).setScopeObject(dataSource.getSchema("main")).build();
    }

    /** Embedding settings whose model, batch size and context limit a test sets. */
    static class Settings implements AIEnginePropertiesEmbedding {
        /**
         * Defaults: a batch of up to 200 texts and a context limit of 8191.
         */
        String model = "model-a";
        int batchSize = 200;
        int contextLimit = 8191;

        @Override
        public String getEmbeddingModelName() {
            return model;
        }

        @Override
        public int getEmbeddingBatchSize() {
            return batchSize;
        }

        @Override
        public int getEmbeddingContextLimit() {
            return contextLimit;
        }
    }

    /** Embeds each text as a vector of its length, and records the texts of every request. */
    static class RecordingGenerator implements AIEmbeddingGenerator {
        /**
         * Requests in arrival order; tests read the list only after the indexing future has
         * completed.
         */
        final List<List<String>> requests = new ArrayList<>();

        @Override
        public synchronized AIEmbeddingResponse embedTexts(org.jkiss.dbeaver.model.runtime.DBRProgressMonitor monitor, AIEmbeddingRequest request) {
            requests.add(List.copyOf(request.texts()));
            // Each vector is [length, 1], usage is counted as one per text, and the reported model
            // name is fixed.
            return new AIEmbeddingResponse(request.texts().stream().map(t -> new float[]{t.length(), 1}).toList(),
                request.texts().size(), "generator-model");
        }
    }
}
