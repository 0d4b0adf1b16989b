// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the completion engines. The model catalog is the host's: the resource ai-model-catalog.json,
 * entries grouped by provider id and keyed by model id.
 */
public abstract class BaseCompletionEngine<P extends BaseAIEngineProperties> implements AutoCloseable {
    private static final String CATALOG_RESOURCE = "ai-model-catalog.json";

    protected final P properties;
    private volatile Map<String, AIModelCatalogEntry> modelCatalog;

    protected BaseCompletionEngine(P properties) {
        this.properties = properties;
    }

    public P getProperties() {
        return properties;
    }

    protected abstract String getCatalogProviderId();

    public abstract List<AIModel> getModels(DBRProgressMonitor monitor) throws DBException;

    public abstract boolean matchesModel(AIModel model, String modelName);

    public abstract AIEngineResponse requestCompletion(DBRProgressMonitor monitor, AIEngineRequest request) throws DBException;

    public abstract void requestCompletionStream(DBRProgressMonitor monitor, AIEngineRequest request, AIEngineResponseConsumer listener) throws DBException;

    public abstract int getContextWindowSize(DBRProgressMonitor monitor);

    @Override
    public abstract void close() throws DBException;

    /** Loads the catalog once and keeps it. */
    protected Map<String, AIModelCatalogEntry> getModelCatalog(DBRProgressMonitor monitor) {
        if (modelCatalog == null) {
            Map<String, AIModelCatalogEntry> entries = new LinkedHashMap<>();
            try (InputStream in = BaseCompletionEngine.class.getClassLoader().getResourceAsStream(CATALOG_RESOURCE)) {
                if (in != null) {
                    Map<String, List<AIModelCatalogEntry>> catalog = new Gson().fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, List<AIModelCatalogEntry>>>() {}.getType());
                    for (AIModelCatalogEntry entry : catalog.getOrDefault(getCatalogProviderId(), List.of())) {
                        entries.put(entry.id(), entry);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the model catalog", e);
            }
            modelCatalog = entries;
        }
        return modelCatalog;
    }

    /** The catalog if it was loaded already, otherwise an empty map. */
    protected Map<String, AIModelCatalogEntry> getCachedModelCatalog() {
        Map<String, AIModelCatalogEntry> catalog = modelCatalog;
        return catalog == null ? Map.of() : catalog;
    }
}
