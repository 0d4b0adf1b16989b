/*
 * Parsed embedding response holding the returned float vectors.
 */
package com.renritor.model.ai.engine.aws;

import java.util.List;

public record AwsBedrockCohereV3EmbeddingResponse(List<float[]> embeddings) {
}
