/*
 * Embedding call result: vectors, prompt tokens used, and model name.
 */
package com.renritor.model.ai.rag;

import java.util.List;

public record AIEmbeddingResponse(List<float[]> vectors, int promptTokens, String modelName) {

}
