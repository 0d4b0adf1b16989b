package com.renritor.model.ai.rag.storage;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.storage.pg.RAGPostgresAdapter;
import com.renritor.model.ai.rag.storage.sqlite.RAGSQLiteAdapter;

import java.time.Duration;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Factory to create an instance of an {@link RAGEmbeddingStorage}
 * based on a given {@link RAGDatabaseConfiguration}.
 * <p>
 * This factory uses a map to find the correct {@link RAGDatabaseAdapter}
 * for a given database type.
 */
public class RAGEmbeddingStorageFactory {

    public static final RAGEmbeddingStorageFactory INSTANCE = new RAGEmbeddingStorageFactory();

    /**
     * Map.of is immutable. Only these two types are supported.
     */
    private static final Map<RAGDatabaseConfiguration.DatabaseType, RAGDatabaseAdapter> ADAPTERS = Map.of(
        RAGDatabaseConfiguration.DatabaseType.POSTGRESQL,
        RAGPostgresAdapter.INSTANCE,
        RAGDatabaseConfiguration.DatabaseType.SQLITE,
        RAGSQLiteAdapter.INSTANCE
    );

    /**
     * Creates a new instance of {@link RAGEmbeddingStorage} based on the provided configuration.
     *
     * @param configuration The configuration containing the database type and connection details.
     * @return A fully initialized {@link RAGEmbeddingStorage} instance.
     * @throws DBException If an adapter for the specified database type is not found or if initialization fails.
     */
    public RAGEmbeddingStorage createStorage(@NotNull RAGDatabaseConfiguration configuration) throws DBException {
        RAGDatabaseAdapter adapter = ADAPTERS.get(configuration.getDatabaseType());
        if (adapter == null) {
            // The message lists the supported types so the configuration can be corrected.
            throw new DBException(
                "Unsupported RAG database type: " + configuration.getDatabaseType() + ". Supported types: " +
                ADAPTERS.keySet());
        }
        final RAGDatabase ragDatabase = new RAGDatabase(configuration, adapter.getExtensionsInitializer());
        // The database is initialized and its schema updated before any storage uses it.
        ragDatabase.init();

        final RAGEmbeddingStorage embeddingStorage = adapter.createEmbeddingStorage(ragDatabase);

        // Each call schedules its own cleanup job. The first run starts one minute later, then
        // repeats daily.
        new RAGDatabaseCleanupJob(DBWorkbench.getPlatform(), embeddingStorage).schedule(Duration.ofMinutes(1));

        return embeddingStorage;
    }
}
