package com.renritor.model.ai.rag.storage;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;

/**
 * Defines the contract for database-specific components of the RAG (Retrieval-Augmented Generation) system.
 * <p>
 * Each adapter is responsible for providing the necessary implementations for a specific
 * underlying database (e.g., PostgreSQL, SQLite).
 */
public interface RAGDatabaseAdapter {
    /**
     * Passed into RAGDatabase before it connects.
     */
    RAGDatabaseExtensionsInitializer getExtensionsInitializer();

    /**
     * Called only after the RAGDatabase has been initialized.
     */
    RAGEmbeddingStorage createEmbeddingStorage(RAGDatabase ragDatabase);
}
