/*
 * Drives RAGIndexBuilder directly over SQLite sources with a RecordingGenerator, counting the
 * entities embedded in each pass and how their texts are grouped into requests. One storage,
 * adapted once from the standalone factory in a non-distributed workspace, is shared by both
 * tests, so openStorage must run first. A pass embeds only tables whose description or model
 * differs from what storage already holds.
 */
package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.model.ai.impl.AISchemaGeneratorImpl;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import static com.renritor.model.ai.rag.RAGTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class RAGIndexBuilderTest {
    private static RAGEmbeddingStorage storage;

    @BeforeAll
    static void openStorage() throws Exception {
        platform(false);
        storage = new RAGEmbeddingStandaloneAppStorageAdapterFactory().getAdapter(DBWorkbench.getPlatform().getWorkspace(), RAGEmbeddingStorage.class);
    }

    /**
     * Each call uses a new builder with a two-thread pool, passes every child of schema main and
     * waits on the future, whose value is the number of entities embedded in that pass.
     */
    private static int index(JDBCDataSource dataSource, Settings settings, RecordingGenerator generator) throws Exception {
        RAGIndexBuilder builder = new RAGIndexBuilder(storage, new RAGObjectDescriber(new AISchemaGeneratorImpl()), Executors.newFixedThreadPool(2));
        List<DBSEntity> entities = new ArrayList<>(dataSource.getSchema("main").getChildren(new VoidProgressMonitor()));
        return builder.updateIndexAsyncFor(new VoidProgressMonitor(), generator, settings, entities, schemaContext(dataSource)).get();
    }

    @Test
    void reindexesOnlyChangedDescriptionsOrModels() throws Exception {
        String url = database("CREATE TABLE alpha(id INTEGER)", "CREATE TABLE beta(id INTEGER, name TEXT)", "CREATE TABLE gamma(code TEXT)");
        Settings settings = new Settings();
        RecordingGenerator generator = new RecordingGenerator();
        assertEquals(3, index(dataSource(url), settings, generator));
        // The unchanged second pass sends no request at all, so the request count stays at the
        // first pass's one.
        assertEquals(0, index(dataSource(url), settings, generator), "nothing changed, nothing is embedded");
        assertEquals(1, generator.requests.size());

        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute("ALTER TABLE beta ADD COLUMN city TEXT");
        }
        assertEquals(1, index(dataSource(url), settings, generator));
        // The re-embedded text starts with the table name and its columns in order, the new column
        // last.
        assertTrue(generator.requests.getLast().getFirst().startsWith("beta(id, name, city)"), generator.requests.getLast().toString());

        settings.model = "model-b";
        // A different model name makes all three stored records stale even though no description
        // changed.
        assertEquals(3, index(dataSource(url), settings, generator), "another model re-embeds everything");
    }

    @Test
    void batchesEntitiesAndPacksTextsGreedily() throws Exception {
        String url = database("CREATE TABLE t1(a INTEGER)", "CREATE TABLE t2(a INTEGER)", "CREATE TABLE t3(a INTEGER)",
            "CREATE TABLE t4(a INTEGER)", "CREATE TABLE t5(a INTEGER)");
        Settings settings = new Settings();
        settings.batchSize = 2;
        RecordingGenerator generator = new RecordingGenerator();
        assertEquals(5, index(dataSource(url), settings, generator));
        // Five texts with a batch size of 2 give requests of 2, 2 and 1; the sizes are sorted
        // because pool threads may finish in any order.
        assertEquals(List.of(1, 2, 2), generator.requests.stream().map(List::size).sorted().toList());

        String packed = database("CREATE TABLE p1(a INTEGER)", "CREATE TABLE p2(a INTEGER)", "CREATE TABLE p3(a INTEGER)");
        settings.batchSize = 10;
        // With a limit of 4 and two tokens per text, two texts fit together (2+2=4) but a third
        // would make 6, so three tables give requests of 2 and 1.
        settings.contextLimit = 4;
        generator.requests.clear();
        index(dataSource(packed), settings, generator);
        assertEquals(List.of(1, 2), generator.requests.stream().map(List::size).sorted().toList(),
            "texts of two tokens share a request while they fit in four");
    }
}
