/*
 * Pairs the database context to use next with optional metadata from the scope selection step.
 */
package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.model.ai.AIMessageMeta;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;

public record RAGResponse(AIDatabaseContext context, AIMessageMeta ragResponseMeta) {

    /**
     * Keeps the given context as it is and attaches no metadata.
     */
    public static RAGResponse zero(AIDatabaseContext context) {
        return new RAGResponse(context, null);
    }
}
