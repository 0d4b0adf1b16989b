/*
 * Engine properties extended with embedding settings: a required model name, plus a context limit,
 * vector dimension and per-task entity batch size whose defaults engines may override.
 */
package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;

public interface AIEnginePropertiesEmbedding extends AIEngineProperties {

    String getEmbeddingModelName();

    default int getEmbeddingContextLimit() {
        return RAGConstants.DEFAULT_CONTEXT_LIMIT;
    }

    default int getEmbeddingDimension() {
        return RAGConstants.DEFAULT_EMBEDDING_DIMENSION;
    }

    /**
     * Batch size counts entities per worker task.
     */
    default int getEmbeddingBatchSize() {
        return 200;
    }
}
