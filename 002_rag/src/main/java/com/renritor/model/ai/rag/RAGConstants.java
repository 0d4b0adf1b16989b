/*
 * Shared RAG constants; the dimension and context limit back the AIEnginePropertiesEmbedding
 * defaults.
 */
package com.renritor.model.ai.rag;

public final class RAGConstants {
    public static final boolean RAG_SUPPORTED = false;

    public static final int DEFAULT_EMBEDDING_DIMENSION = 1536;

    public static final int DEFAULT_CONTEXT_LIMIT = 8191;

    public static final String AI_RAG_ENABLED = "ai.rag.enabled";
}
