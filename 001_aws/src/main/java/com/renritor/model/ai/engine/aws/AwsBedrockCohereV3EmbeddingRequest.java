/*
 * Request body for a Cohere v3 embedding call: the texts plus an input type, serialized as
 * "input_type".
 */
package com.renritor.model.ai.engine.aws;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public record AwsBedrockCohereV3EmbeddingRequest(@SerializedName("input_type") String inputType, List<String> texts) {
    public static final String SEARCH_DOCUMENT = "search_document";
    public static final String SEARCH_QUERY = "search_query";
}
