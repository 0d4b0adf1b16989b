package com.renritor.model.ai.rag;

/**
 * Record for storing embeddings in the RAG storage
 */
public record RAGEmbeddedRecord(
    /**
     * Keys to identify the database object.
     * <datasource-id, object-id>
     */
    RAGObjectKey key,

    /**
     * Object checksum
     */
    long checksum,

    /**
     * Model name
     */
    String modelName,

    /**
     * Embedding vector
     */
    float[] embedding) {
}
