/*
 * Eclipse adapter factory that answers requests for RAGEmbeddingStorage with one SQLite-backed
 * storage file in the workspace metadata folder, created lazily and shared across the process;
 * other adapter types and distributed applications get null.
 */
package com.renritor.model.ai.rag;

import com.renritor.model.ai.rag.storage.RAGDatabaseConfiguration;
import com.renritor.model.ai.rag.storage.RAGEmbeddingStorageFactory;

import org.eclipse.core.runtime.IAdapterFactory;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.LazyValue;

/**
 * Standalone app storage adapter factory for the RAG embedding storage
 */
public class RAGEmbeddingStandaloneAppStorageAdapterFactory implements IAdapterFactory {

    private static final Log log = Log.getLog(RAGEmbeddingStandaloneAppStorageAdapterFactory.class);

    public static final String SQLITE_DATABASE_NAME = "dbeaver-ai-rag.db";

    /**
     * Static lazy holder: createStorage runs on the first getInstance call, not at class load, and
     * its storage is shared by all factory instances.
     */
    private static final LazyValue<RAGEmbeddingStorage, DBException> storageLazyValue = new LazyValue<>() {
        @Override
        protected RAGEmbeddingStorage initialize() throws DBException {
            return createStorage();
        }
    };

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adapterType == RAGEmbeddingStorage.class) {
            if (DBWorkbench.getPlatform().getApplication().isDistributed()) {
                // RAG storage should not be used in distributed environments
                return null;
            }
            try {
                return adapterType.cast(storageLazyValue.getInstance());
            } catch (DBException e) {
                // A storage creation failure is logged and reported as null, the same as no
                // adapter, so AIScopeSelectorFactory falls back to NoOpScopeSelector.
                log.error("Error getting RAG embedding storage", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return new Class[]{ RAGEmbeddingStorage.class };
    }

    private static RAGEmbeddingStorage createStorage() throws DBException {
        // For a metadata folder /ws/.metadata the URL becomes jdbc:sqlite:/ws/.metadata/ followed
        // by SQLITE_DATABASE_NAME.
        String url = "jdbc:sqlite:" + DBWorkbench.getPlatform().getWorkspace().getMetadataFolder().resolve(SQLITE_DATABASE_NAME);

        RAGDatabaseConfiguration configuration = new RAGDatabaseConfiguration();
        configuration.setDriver(RAGDatabaseConfiguration.SQLITE_DRIVER_ID.shortId());
        configuration.setUrl(url);
        return RAGEmbeddingStorageFactory.INSTANCE.createStorage(configuration);
    }
}
