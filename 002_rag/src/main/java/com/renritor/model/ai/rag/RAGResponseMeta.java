/*
 * Groups a measured duration with a count of prompt tokens.
 */
package com.renritor.model.ai.rag;

import java.time.Duration;

public record RAGResponseMeta(
    Duration timeSpent,
    int promptTokens
) { }
