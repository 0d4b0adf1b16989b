/*
 * Exercises the PostgreSQL storage built by RAGEmbeddingStorageFactory against a live server given
 * by RAG_PG_URL, skipping every test when it is unset. One storage is opened in openStorage and
 * shared, and each test uses its own data-source ids (pg, pgold, pgvec) so their rows stay apart.
 * The tests cover replacement on save, nearest-first search over candidate keys or a key prefix,
 * the stale data-source lookup with deletion, and how vectors are written and read.
 */
package com.renritor.model.ai.rag.storage;

import com.renritor.model.ai.rag.RAGDataSourceKey;
import com.renritor.model.ai.rag.RAGEmbeddedRecord;
import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.RAGObjectKey;
import com.renritor.model.ai.rag.RAGPrefixRelevantRecordFilter;
import com.renritor.model.ai.rag.RAGRelevantRecordFilter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Runs against the PostgreSQL server whose URL RAG_PG_URL gives (scripts/test.sh starts one). */
class RAGPostgresStorageTest {
    /**
     * Null when the variable is unset, which the assumption below turns into skipped tests.
     */
    private static final String URL = System.getenv("RAG_PG_URL");
    private static RAGEmbeddingStorage storage;

    private static RAGEmbeddingStorage createStorage() throws Exception {
        RAGDatabaseConfiguration configuration = new RAGDatabaseConfiguration();
        configuration.setDriver(RAGDatabaseConfiguration.POSTGRESQL_DRIVER_ID.shortId());
        configuration.setUrl(URL);
        return RAGEmbeddingStorageFactory.INSTANCE.createStorage(configuration);
    }

    @BeforeAll
    static void openStorage() throws Exception {
        // A failed assumption in BeforeAll marks the whole class as skipped instead of failed.
        assumeTrue(URL != null, "RAG_PG_URL names no PostgreSQL server");
        storage = createStorage();
    }

    private static RAGEmbeddedRecord record(String key, long checksum, String model, float... vector) {
        return new RAGEmbeddedRecord(RAGObjectKey.fromString(key), checksum, model, vector);
    }

    private static List<String> keys(List<RAGEmbeddedRecord> records) {
        return records.stream().map(r -> r.key().asString()).toList();
    }

    @Test
    void storesAndFindsEmbeddingsOnASchemaCreatedOnce() throws Exception {
        // A second createStorage against the same database succeeds, and AI_DB_INFO still holds a
        // single row, so setup is not repeated.
        assertNotNull(createStorage(), "a second start finds the extension and the schema in place");
        try (Connection connection = DriverManager.getConnection(URL)) {
            var rs = connection.createStatement().executeQuery("SELECT count(*) FROM AI_DB_INFO");
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        storage.save(List.of(record("p/pg/main/a", 1, "m", 1, 0), record("p/pg/main/b", 2, "m", 0, 1),
            record("p/pg/main/c", 3, "m", 0.7f, 0.7f), record("p/pg/mainx/d", 4, "m", 1, 0)));
        // Saving an existing key replaces its checksum, model and vector rather than adding a row.
        storage.save(List.of(record("p/pg/main/b", 20, "m2", 0, 2)));
        List<RAGEmbeddedRecord> b = storage.findByKeys(List.of(RAGObjectKey.fromString("p/pg/main/b")));
        assertEquals(1, b.size(), "a saved key keeps one row");
        assertEquals(20, b.getFirst().checksum());
        assertEquals("m2", b.getFirst().modelName());
        assertEquals(2f, b.getFirst().embedding()[1]);

        List<RAGObjectKey> candidates = List.of(RAGObjectKey.fromString("p/pg/main/a"), RAGObjectKey.fromString("p/pg/main/b"),
            RAGObjectKey.fromString("p/pg/main/c"));
        // The query [1, 0] over three candidates with a limit of 2 gives a at (1, 0), then c at
        // (0.7, 0.7), and leaves out b at (0, 2).
        assertEquals(List.of("p/pg/main/a", "p/pg/main/c"), keys(storage.findRelevantRecords(new RAGRelevantRecordFilter(candidates, new float[]{1, 0}, 2))));
        // The prefix p/pg/main matches whole segments: d under mainx is excluded, and the rest
        // come nearest first to [1, 1].
        assertEquals(List.of("p/pg/main/c", "p/pg/main/a", "p/pg/main/b"),
            keys(storage.findRelevantRecords(new RAGPrefixRelevantRecordFilter(RAGObjectKey.fromString("p/pg/main"), new float[]{1, 1}, 5))));
    }

    @Test
    void staleDataSourcesAreFoundAndDeleted() throws Exception {
        storage.save(List.of(record("p/pgold/main/a", 1, "m", 1), record("p/pgold-eu/main/a", 1, "m", 1)));
        // Each search records a last-query time for its data source in ai_datasource_stats, so
        // both sources get a stats row.
        storage.findRelevantRecords(new RAGPrefixRelevantRecordFilter(RAGObjectKey.fromString("p/pgold/main"), new float[]{1}, 5));
        storage.findRelevantRecords(new RAGPrefixRelevantRecordFilter(RAGObjectKey.fromString("p/pgold-eu/main"), new float[]{1}, 5));
        try (Connection connection = DriverManager.getConnection(URL)) {
            // Only p/pgold is aged, by 40 days, which is past the 30-day cutoff used below.
            connection.createStatement().execute("UPDATE ai_datasource_stats SET last_query = now() - interval '40 days' WHERE datasource_key = 'p/pgold'");
        }
        List<RAGDataSourceKey> stale = storage.findStaleDataSources(Instant.now().minusSeconds(30L * 86400));
        // p/pgold-eu is not returned although its id begins with pgold, so matching is on the
        // whole id.
        assertEquals(List.of(new RAGDataSourceKey("p", "pgold")), stale);
        storage.deleteByDatasourceIds(stale);
        assertEquals(List.of(), storage.findByKeys(List.of(RAGObjectKey.fromString("p/pgold/main/a"))));
        assertEquals(1, storage.findByKeys(List.of(RAGObjectKey.fromString("p/pgold-eu/main/a"))).size());
    }

    @Test
    void vectorLiteralsRoundTripAndRefuseNonFiniteValues() throws Exception {
        float[] values = {0.5f, 1e-5f, -3.25f, 123456.78f};
        storage.save(List.of(record("p/pgvec/main/v", 1, "m", values)));
        float[] read = storage.findByKeys(List.of(RAGObjectKey.fromString("p/pgvec/main/v"))).getFirst().embedding();
        assertArrayEquals(values, java.util.Arrays.copyOf(read, 4));
        // The stored vector reads back as 1536 values; the four written come first.
        assertEquals(1536, read.length);
        // NaN and infinite components are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> storage.save(List.of(record("p/pgvec/main/n", 1, "m", Float.NaN))));
        assertThrows(IllegalArgumentException.class, () -> storage.save(List.of(record("p/pgvec/main/i", 1, "m", Float.POSITIVE_INFINITY))));
    }
}
