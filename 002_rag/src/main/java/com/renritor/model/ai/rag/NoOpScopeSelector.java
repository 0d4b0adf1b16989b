/*
 * Scope selector used when no RAG storage is available.
 */
package com.renritor.model.ai.rag;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class NoOpScopeSelector implements AIScopeSelector {

    @Override
    public RAGResponse select(DBRProgressMonitor monitor, String engineId, AIEmbeddingGenerator embeddingGenerator, AIEnginePropertiesEmbedding propertiesEmbedding, AIDatabaseContext originalContext, List<AIMessage> messages) throws DBException {
        // Ignores the messages and the embedding generator and hands the original context straight
        // to RAGResponse.zero, so no embedding call is made.
        return RAGResponse.zero(originalContext);
    }
}
