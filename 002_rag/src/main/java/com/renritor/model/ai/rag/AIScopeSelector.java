/*
 * Chooses the database scope for an AI request from chat messages, using an embedding generator
 * and its settings; the factory returns either a RAG-backed or a no-op implementation.
 */
package com.renritor.model.ai.rag;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface AIScopeSelector {
    RAGResponse select(DBRProgressMonitor monitor, String engineId, AIEmbeddingGenerator embeddingGenerator, AIEnginePropertiesEmbedding propertiesEmbedding, AIDatabaseContext originalContext, List<AIMessage> messages) throws DBException;
}
