/*
 * Search filter by a single object key, a query vector and a top-K count.
 */
package com.renritor.model.ai.rag;

public record RAGPrefixRelevantRecordFilter(
    RAGObjectKey objectKey,
    float[] query,
    int topK
) {
}
