/*
 * Record with no components, holding no data.
 */
package com.renritor.model.ai.rag;

public record AIVectorEmbedding() {



}
