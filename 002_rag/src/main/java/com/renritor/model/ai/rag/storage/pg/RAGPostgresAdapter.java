/*
 * Supplies the PostgreSQL parts of RAG storage through the shared INSTANCE: each call returns a
 * new initializer for the pgvector extension or a new embedding storage bound to the given
 * RAGDatabase.
 */
package com.renritor.model.ai.rag.storage.pg;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.storage.RAGDatabase;
import com.renritor.model.ai.rag.storage.RAGDatabaseAdapter;
import com.renritor.model.ai.rag.storage.RAGDatabaseExtensionsInitializer;

public class RAGPostgresAdapter implements RAGDatabaseAdapter {
    public static final RAGPostgresAdapter INSTANCE = new RAGPostgresAdapter();

    @Override
    public RAGDatabaseExtensionsInitializer getExtensionsInitializer() {
        return new RAGPostgresExtensionsInitializer();
    }

    @Override
    public RAGEmbeddingStorage createEmbeddingStorage(RAGDatabase database) {
        return new RAGPostgresEmbeddingStorage(database);
    }
}
