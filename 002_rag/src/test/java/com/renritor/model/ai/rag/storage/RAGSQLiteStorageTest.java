/*
 * Tests the SQLite storage that the standalone adapter factory creates inside a temporary
 * workspace, under the same contract as the PostgreSQL test. openStorage installs the platform,
 * adapts the workspace to storage and keeps the database file path for direct SQL. One storage is
 * shared, and distinct data-source ids (ds, ds2, old, old-eu) keep the tests' rows apart. The
 * tests also check that the factory rejects an unknown driver and that RAGDatabaseCleanupJob
 * deletes stale data sources.
 */
package com.renritor.model.ai.rag.storage;

import com.renritor.model.ai.rag.RAGDataSourceKey;
import com.renritor.model.ai.rag.RAGEmbeddedRecord;
import com.renritor.model.ai.rag.RAGEmbeddingStandaloneAppStorageAdapterFactory;
import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.RAGObjectKey;
import com.renritor.model.ai.rag.RAGPrefixRelevantRecordFilter;
import com.renritor.model.ai.rag.RAGRelevantRecordFilter;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RAGSQLiteStorageTest {
    private static Path databaseFile;
    private static RAGEmbeddingStorage storage;

    @BeforeAll
    static void openStorage() throws Exception {
        Path workspace = Files.createTempDirectory("rag-workspace");
        DBWorkbench.setPlatform(new DBPPlatform(new DBPApplication(), new DBPWorkspace(workspace)));
        // Adapting the workspace creates the SQLITE_DATABASE_NAME file in the workspace folder.
        storage = new RAGEmbeddingStandaloneAppStorageAdapterFactory().getAdapter(DBWorkbench.getPlatform().getWorkspace(), RAGEmbeddingStorage.class);
        databaseFile = workspace.resolve(RAGEmbeddingStandaloneAppStorageAdapterFactory.SQLITE_DATABASE_NAME);
    }

    private static RAGEmbeddedRecord record(String key, long checksum, float... vector) {
        return new RAGEmbeddedRecord(RAGObjectKey.fromString(key), checksum, "model", vector);
    }

    private static List<String> keys(List<RAGEmbeddedRecord> records) {
        return records.stream().map(r -> r.key().asString()).toList();
    }

    @Test
    void storageLivesInTheWorkspaceAndItsSchemaIsCreatedOnce() throws Exception {
        assertNotNull(storage);
        assertTrue(Files.exists(databaseFile));
        RAGDatabaseConfiguration configuration = new RAGDatabaseConfiguration();
        configuration.setDriver(RAGDatabaseConfiguration.SQLITE_DRIVER_ID.shortId());
        configuration.setUrl("jdbc:sqlite:" + databaseFile);
        // A second storage over the same file opens without redoing the schema.
        assertNotNull(RAGEmbeddingStorageFactory.INSTANCE.createStorage(configuration), "a second start reuses the schema");

        // An unknown driver string maps to OTHER, which the factory refuses with a message naming
        // that type.
        configuration.setDriver("unknown");
        assertTrue(assertThrows(Exception.class, () -> RAGEmbeddingStorageFactory.INSTANCE.createStorage(configuration))
            .getMessage().startsWith("Unsupported RAG database type: OTHER"));
    }

    @Test
    void saveReplacesRecordsAndSearchesAreOrderedByDistance() throws Exception {
        // d, under schema other, and e, under source ds2, are there so the prefix search can show
        // that it excludes them.
        storage.save(List.of(record("p/ds/main/a", 1, 1, 0), record("p/ds/main/b", 2, 0, 1), record("p/ds/main/c", 3, 0.7f, 0.7f),
            record("p/ds/other/d", 4, 1, 0.1f), record("p/ds2/main/e", 5, 1, 0)));
        storage.save(List.of(new RAGEmbeddedRecord(RAGObjectKey.fromString("p/ds/main/b"), 20, "model-2", new float[]{0, 2})));
        List<RAGEmbeddedRecord> found = storage.findByKeys(List.of(RAGObjectKey.fromString("p/ds/main/b")));
        assertEquals(1, found.size());
        assertEquals(20, found.getFirst().checksum());
        assertEquals("model-2", found.getFirst().modelName());
        assertEquals(2f, found.getFirst().embedding()[1]);
        // Two values were saved, yet the vector reads back as 1536.
        assertEquals(1536, found.getFirst().embedding().length);

        List<RAGObjectKey> candidates = List.of(RAGObjectKey.fromString("p/ds/main/a"), RAGObjectKey.fromString("p/ds/main/b"),
            RAGObjectKey.fromString("p/ds/main/c"));
        assertEquals(List.of("p/ds/main/a", "p/ds/main/c"), keys(storage.findRelevantRecords(new RAGRelevantRecordFilter(candidates, new float[]{1, 0}, 2))));
        // With query [0, 1], b at (0, 2) ranks ahead of c at (0.7, 0.7) although it is farther in
        // straight-line terms, so the ordering follows direction rather than length; d and e fall
        // outside the prefix.
        assertEquals(List.of("p/ds/main/b", "p/ds/main/c", "p/ds/main/a"),
            keys(storage.findRelevantRecords(new RAGPrefixRelevantRecordFilter(RAGObjectKey.fromString("p/ds/main"), new float[]{0, 1}, 5))),
            "only keys under the prefix, nearest first");
    }

    @Test
    void cleanupDeletesDataSourcesUnusedFor30DaysAndNoOtherWhoseIdStartsTheSame() throws Exception {
        storage.save(List.of(record("p/old/main/a", 1, 1, 0), record("p/old-eu/main/a", 1, 1, 0)));
        // These searches create the stats rows whose last_query the cleanup reads.
        storage.findRelevantRecords(new RAGPrefixRelevantRecordFilter(RAGObjectKey.fromString("p/old/main"), new float[]{1, 0}, 5));
        storage.findRelevantRecords(new RAGPrefixRelevantRecordFilter(RAGObjectKey.fromString("p/old-eu/main"), new float[]{1, 0}, 5));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile)) {
            // Only p/old gets a last-query time far in the past.
            connection.createStatement().execute("UPDATE ai_datasource_stats SET last_query = '2000-01-01 00:00:00' WHERE datasource_key = 'p/old'");
        }
        // A cutoff one day ago finds p/old only.
        assertEquals(List.of(new RAGDataSourceKey("p", "old")), storage.findStaleDataSources(Instant.now().minusSeconds(86400)));

        // Running doJob directly performs one cleanup pass over the stale sources.
        new RAGDatabaseCleanupJob(DBWorkbench.getPlatform(), storage).doJob(new VoidProgressMonitor());
        assertEquals(List.of(), storage.findByKeys(List.of(RAGObjectKey.fromString("p/old/main/a"))));
        // p/old-eu keeps its record although its id begins with "old".
        assertEquals(1, storage.findByKeys(List.of(RAGObjectKey.fromString("p/old-eu/main/a"))).size());
        // A cutoff in the future would match every stats row, yet only old-eu comes back, so the
        // cleanup also removed p/old's stats.
        assertEquals(List.of(new RAGDataSourceKey("p", "old-eu")), storage.findStaleDataSources(Instant.now().plusSeconds(60)),
            "only the recent data source's stats are left");
    }
}
