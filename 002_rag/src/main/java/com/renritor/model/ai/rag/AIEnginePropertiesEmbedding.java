package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;

public interface AIEnginePropertiesEmbedding extends AIEngineProperties {

    String getEmbeddingModelName();

    /**
     * These defaults equal RAGConstants.DEFAULT_CONTEXT_LIMIT and DEFAULT_EMBEDDING_DIMENSION;
     * batch size counts entities per worker task.
     */
    default int getEmbeddingContextLimit() {
        return 8191;
    }

    default int getEmbeddingDimension() {
        return 1536;
    }

    default int getEmbeddingBatchSize() {
        return 200;
    }
}
