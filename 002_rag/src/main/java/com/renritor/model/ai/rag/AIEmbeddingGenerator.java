/*
 * Turns a batch of texts into embedding vectors; RAGIndexBuilder sends it SEARCH_DOCUMENT
 * requests.
 */
package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface AIEmbeddingGenerator {
    AIEmbeddingResponse embedTexts(DBRProgressMonitor monitor, AIEmbeddingRequest request) throws DBException;
}
