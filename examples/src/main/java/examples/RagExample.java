/*
 * Collects options into a workspace, connection, schema, table list, storage settings and Bedrock
 * properties, taking every unrecognised argument as a question word. It then creates the workspace
 * folder and installs a global platform over it. It also registers, for the workspace, an adapter
 * factory that supplies the embedding storage: the standalone one, or one wrapping a single
 * PostgreSQL storage built from --storage-url. A context over the data source is scoped either to
 * the listed tables or to the whole schema. The scope selector narrows it for the question using
 * the engine, and the narrowed scope, its entities and the run's metadata are printed.
 */
package examples;

import com.renritor.model.ai.engine.aws.AwsBedrockEngine;
import com.renritor.model.ai.engine.aws.AwsBedrockProperties;
import com.renritor.model.ai.rag.AIScopeSelectorFactory;
import com.renritor.model.ai.rag.RAGEmbeddingStandaloneAppStorageAdapterFactory;
import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.RAGResponse;
import com.renritor.model.ai.rag.storage.RAGDatabaseConfiguration;
import com.renritor.model.ai.rag.storage.RAGEmbeddingStorageFactory;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.internal.runtime.AdapterManager;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for RAG scope selection: the platform and its workspace, the storage adapter factory
 * registered with the adapter manager, the data source read from a JDBC URL, the context, the question, and
 * the Bedrock engine as embedding generator.
 * <pre>
 * RagExample --workspace DIR --url JDBC_URL [--schema NAME | --tables T1,T2] [--embedding-model M]
 *            [--storage-url JDBC_URL [--storage-user U --storage-password P]] QUESTION...
 * </pre>
 * Without --storage-url the standalone factory keeps the embeddings in SQLite in the workspace's metadata
 * folder; with it (a PostgreSQL URL) they go to PostgreSQL.
 */
public class RagExample {
    public static void main(String[] args) throws Exception {
        // Defaults apply when options are missing: a rag-workspace folder under the system temp
        // directory, and the schema main.
        Path workspace = Path.of(System.getProperty("java.io.tmpdir"), "rag-workspace");
        String url = null;
        String schema = "main";
        String tables = null;
        String storageUrl = null;
        String storageUser = null;
        String storagePassword = null;
        AwsBedrockProperties properties = new AwsBedrockProperties();
        List<String> question = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--workspace" -> workspace = Path.of(args[++i]);
                case "--url" -> url = args[++i];
                case "--schema" -> schema = args[++i];
                case "--tables" -> tables = args[++i];
                case "--embedding-model" -> properties.setEmbeddingModelName(args[++i]);
                case "--storage-url" -> storageUrl = args[++i];
                case "--storage-user" -> storageUser = args[++i];
                case "--storage-password" -> storagePassword = args[++i];
                default -> question.add(args[i]);
            }
        }
        // The folder is created before the workspace object is made from it, and the platform is
        // set globally before the adapter registration and the selection run.
        Files.createDirectories(workspace);
        DBWorkbench.setPlatform(new DBPPlatform(new DBPApplication(), new DBPWorkspace(workspace)));
        IAdapterFactory storageFactory = new RAGEmbeddingStandaloneAppStorageAdapterFactory();
        if (storageUrl != null) {
            RAGDatabaseConfiguration configuration = new RAGDatabaseConfiguration();
            // The driver is always the PostgreSQL one, whatever the URL names; user and password
            // stay null when not given.
            configuration.setDriver(RAGDatabaseConfiguration.POSTGRESQL_DRIVER_ID.shortId());
            configuration.setUrl(storageUrl);
            configuration.setUser(storageUser);
            configuration.setPassword(storagePassword);
            // The storage is created once here. The anonymous factory hands out that same instance
            // for any adaptable object and returns null for every other adapter type.
            RAGEmbeddingStorage storage = RAGEmbeddingStorageFactory.INSTANCE.createStorage(configuration);
            storageFactory = new IAdapterFactory() {
                @Override
                public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
                    return adapterType == RAGEmbeddingStorage.class ? adapterType.cast(storage) : null;
                }

                @Override
                public Class<?>[] getAdapterList() {
                    return new Class[]{RAGEmbeddingStorage.class};
                }
            };
        }
        // Whichever factory was chosen, it is registered against DBPWorkspace.
        AdapterManager.getDefault().registerAdapters(storageFactory, DBPWorkspace.class);

        JDBCDataSource dataSource = new JDBCDataSource(new DBPProject("example", null), "example-db", url, null, null);
        // The data source also serves as the execution context.
        AIDatabaseContext.Builder context = new AIDatabaseContext.Builder(dataSource).setExecutionContext(dataSource);
        if (tables != null) {
            List<DBSObject> entities = new ArrayList<>();
            // Names are split on commas without trimming, so "orders, items" looks up a table
            // named " items". Every table is taken from the one schema given by --schema.
            for (String table : tables.split(",")) {
                entities.add(dataSource.getSchema(schema).getTable(table));
            }
            context.setScope(AIDatabaseScope.CUSTOM).setCustomEntities(entities);
        } else {
            // Without --tables, the whole schema object becomes the scope.
            context.setScope(AIDatabaseScope.CURRENT_SCHEMA).setScopeObject(dataSource.getSchema(schema));
        }

        try (AwsBedrockEngine engine = new AwsBedrockEngine(properties)) {
            // The one engine is passed as the embedding generator, together with its own
            // properties and engine id; the whole question is a single user message.
            RAGResponse response = new AIScopeSelectorFactory().getScopeSelector().select(new VoidProgressMonitor(),
                AwsBedrockProperties.ENGINE_ID, engine, properties, context.build(),
                List.of(new AIMessage(AIMessageType.USER, String.join(" ", question))));
            AIDatabaseContext narrowed = response.context();
            System.out.println("Scope: " + narrowed.getScope());
            // The narrowed context may carry no custom entities list, so it is checked before
            // printing.
            if (narrowed.getCustomEntities() != null) {
                narrowed.getCustomEntities().forEach(object -> System.out.println("    " + object.getName()));
            }
            // Null metadata means the selector made no selection. Otherwise its token usage, model
            // name and elapsed time in milliseconds are printed.
            if (response.ragResponseMeta() == null) {
                System.out.println("No selection was made: the original context is kept");
            } else {
                System.out.println("Tokens " + response.ragResponseMeta().usage().inputTokens() + ", model "
                    + response.ragResponseMeta().modelName() + ", time " + response.ragResponseMeta().time().toMillis() + " ms");
            }
        }
        // Exits with status 0 even if threads started during the run are still alive.
        System.exit(0);
    }
}
