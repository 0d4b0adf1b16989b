package com.renritor.model.ai.rag;

import java.util.Collection;

/**
 * Filter for relevant records
 */
public record RAGRelevantRecordFilter(
    Collection<RAGObjectKey> objectKeys,

    /**
     * Question embeddings
     */
    float[] query,
    int topK)
{

}
