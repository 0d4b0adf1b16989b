/*
 * Input to an embedding call: the texts and their purpose.
 */
package com.renritor.model.ai.rag;

import java.util.List;

public record AIEmbeddingRequest(List<String> texts, AIEmbeddingPurpose purpose) {
}
