/*
 * Runs scope selection end to end over a local BedrockServer, the standalone storage adapter and a
 * ten-table SQLite database. setUp points the engine's environment lookup at the server and
 * installs a platform whose temporary workspace receives the RAG storage file. Every test relies
 * on the static engine, url and platform being in place first, and tearDown closes the engine and
 * server and restores the real environment lookup. The first test checks that a current-schema
 * request is narrowed to nearby tables, that a repeated request embeds only the question, and that
 * after an ALTER only the changed table is embedded again.
 */
package com.renritor.model.ai.rag;

import com.renritor.model.ai.engine.aws.AwsBedrockEngine;
import com.renritor.model.ai.engine.aws.AwsBedrockProperties;
import org.eclipse.core.internal.runtime.AdapterManager;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.BedrockServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The selection as the program joins it: the standalone SQLite storage, the Bedrock engine and its stand-in. */
class RAGScopeSelectionTest {
    private static BedrockServer server;
    private static Path workspace;
    private static String url;
    private static AwsBedrockEngine engine;

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the server take any free port, and getEndpoint then reports it for
        // AWS_ENDPOINT_URL below.
        server = new BedrockServer(0, Path.of("../stubs/bedrock-data.json"));
        server.start();
        // The static lookup becomes a Map's get, so any key missing from the map reads as null
        // instead of falling back to the process environment.
        BaseAIEngineProperties.environment = Map.of("AWS_ACCESS_KEY_ID", "AKIDSTANDIN0000000001", "AWS_SECRET_ACCESS_KEY", "secret",
            "AWS_REGION", "us-east-1", "AWS_ENDPOINT_URL", server.getEndpoint())::get;
        // The engine is created only after the lookup swap, because the test relies on it reaching
        // the server named by AWS_ENDPOINT_URL.
        engine = new AwsBedrockEngine(new AwsBedrockProperties());

        workspace = Files.createTempDirectory("rag-workspace");
        // The platform is installed before the adapter factory is registered, so the workspace
        // folder exists when storage is first adapted; the first test asserts that the database
        // file appears there.
        DBWorkbench.setPlatform(new DBPPlatform(new DBPApplication(), new DBPWorkspace(workspace)));
        // The registration goes on the global AdapterManager, so it stays in effect for later test
        // classes in the same JVM.
        AdapterManager.getDefault().registerAdapters(new RAGEmbeddingStandaloneAppStorageAdapterFactory(), DBPWorkspace.class);

        // Ten tables let the "fewer than ten" assertion show that the narrowed scope really drops
        // some of them.
        url = "jdbc:sqlite:" + Files.createTempFile("company", ".db");
        execute("CREATE TABLE customers(id INTEGER PRIMARY KEY, name TEXT, city TEXT)",
            "CREATE TABLE orders(id INTEGER PRIMARY KEY, customer_id INTEGER REFERENCES customers(id), total REAL)",
            "CREATE TABLE suppliers(id INTEGER PRIMARY KEY, company TEXT, country TEXT)",
            "CREATE TABLE products(id INTEGER PRIMARY KEY, title TEXT, supplier_id INTEGER REFERENCES suppliers(id))",
            "CREATE TABLE departments(id INTEGER PRIMARY KEY, title TEXT)",
            "CREATE TABLE employees(id INTEGER PRIMARY KEY, full_name TEXT, department_id INTEGER REFERENCES departments(id))",
            "CREATE TABLE invoices(id INTEGER PRIMARY KEY, amount REAL)",
            "CREATE TABLE payments(id INTEGER PRIMARY KEY, paid_at TEXT)",
            "CREATE TABLE shipments(id INTEGER PRIMARY KEY, carrier TEXT)",
            "CREATE TABLE warehouses(id INTEGER PRIMARY KEY, address TEXT)");
    }

    @AfterAll
    static void tearDown() throws Exception {
        engine.close();
        server.stop();
        BaseAIEngineProperties.environment = System::getenv;
    }

    /**
     * Opens a fresh connection on each call and runs the statements in order on one Statement; it
     * serves both the setup DDL and the later ALTER.
     */
    private static void execute(String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Builds a new selector on each call and passes the question as a single user message; the
     * context arrives as a builder so one setup can be built more than once.
     */
    private static RAGResponse select(AIDatabaseContext.Builder context, String question) throws Exception {
        return new AIScopeSelectorFactory().getScopeSelector().select(new VoidProgressMonitor(), AwsBedrockProperties.ENGINE_ID,
            engine, engine.getProperties(), context.build(), List.of(new AIMessage(AIMessageType.USER, question)));
    }

    /**
     * A Set of entity names, so assertions ignore order and duplicates.
     */
    private static Set<String> names(RAGResponse response) {
        return response.context().getCustomEntities().stream().map(DBSObject::getName).collect(Collectors.toSet());
    }

    @Test
    void narrowsSchemaToNearestTablesAndTheirReferencesIndexingOnlyChanges() throws Exception {
        JDBCDataSource dataSource = new JDBCDataSource(new DBPProject("project", null), "company", url, null, null);
        AIDatabaseContext.Builder context = new AIDatabaseContext.Builder(dataSource).setExecutionContext(dataSource)
            .setScope(AIDatabaseScope.CURRENT_SCHEMA).setScopeObject(dataSource.getSchema("main"));
        String question = "which products does each supplier deliver";
        RAGResponse first = select(context, question);
        assertTrue(Files.exists(workspace.resolve(RAGEmbeddingStandaloneAppStorageAdapterFactory.SQLITE_DATABASE_NAME)));
        // The CURRENT_SCHEMA request comes back rewritten as a CUSTOM scope that lists the chosen
        // tables.
        assertEquals(AIDatabaseScope.CUSTOM, first.context().getScope());
        assertTrue(names(first).containsAll(Set.of("products", "suppliers")), names(first).toString());
        assertTrue(names(first).size() < 10);
        // Used as the usage the engine reports for the question alone; the first run exceeds it
        // because the table descriptions are embedded as well.
        int questionTokens = 11;
        assertTrue(first.ragResponseMeta().usage().inputTokens() > questionTokens);
        assertEquals("cohere.embed-english-v3", first.ragResponseMeta().modelName());

        // With the schema unchanged, usage equals the question's count, so every stored table
        // embedding was reused.
        assertEquals(questionTokens, select(context, question).ragResponseMeta().usage().inputTokens(), "nothing is re-embedded");

        execute("ALTER TABLE warehouses ADD COLUMN capacity INTEGER");
        // A new data source is built so that the altered schema is read again rather than taken
        // from the earlier object.
        JDBCDataSource changed = new JDBCDataSource(new DBPProject("project", null), "company", url, null, null);
        RAGResponse afterChange = select(new AIDatabaseContext.Builder(changed).setExecutionContext(changed)
            .setScope(AIDatabaseScope.CURRENT_SCHEMA).setScopeObject(changed.getSchema("main")), question);
        assertEquals(questionTokens + 9, afterChange.ragResponseMeta().usage().inputTokens(), "only the changed table is embedded");
    }

    @Test
    void customScopeReturnsOnlyListedTables() throws Exception {
        JDBCDataSource dataSource = new JDBCDataSource(new DBPProject("project", null), "company", url, null, null);
        List<DBSObject> tables = List.of(dataSource.getSchema("main").getTable("customers"), dataSource.getSchema("main").getTable("invoices"));
        RAGResponse response = select(new AIDatabaseContext.Builder(dataSource).setExecutionContext(dataSource)
            .setScope(AIDatabaseScope.CUSTOM).setCustomEntities(tables), "where do the customers live");
        // An explicit CUSTOM scope is returned exactly as given, invoices included, even though
        // the question only concerns customers.
        assertEquals(Set.of("customers", "invoices"), names(response));
    }
}
