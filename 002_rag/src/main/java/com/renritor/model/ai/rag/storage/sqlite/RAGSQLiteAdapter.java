/*
 * Supplies the SQLite parts of RAG storage through the shared INSTANCE: each call returns a new
 * extension initializer or a new embedding storage bound to the given RAGDatabase.
 */
package com.renritor.model.ai.rag.storage.sqlite;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.storage.RAGDatabase;
import com.renritor.model.ai.rag.storage.RAGDatabaseAdapter;
import com.renritor.model.ai.rag.storage.RAGDatabaseExtensionsInitializer;

public class RAGSQLiteAdapter implements RAGDatabaseAdapter {
    public static final RAGSQLiteAdapter INSTANCE = new RAGSQLiteAdapter();

    @Override
    public RAGDatabaseExtensionsInitializer getExtensionsInitializer() {
        return new RAGSQLiteExtensionsInitializer();
    }

    @Override
    public RAGEmbeddingStorage createEmbeddingStorage(RAGDatabase database) {
        return new RAGSQLiteEmbeddingStorage(database);
    }
}
