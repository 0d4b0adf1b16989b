/*
 * Tells the embedding generator whether texts are stored documents or search queries.
 */
package com.renritor.model.ai.rag;

public enum AIEmbeddingPurpose {
    SEARCH_DOCUMENT,
    SEARCH_QUERY
}
