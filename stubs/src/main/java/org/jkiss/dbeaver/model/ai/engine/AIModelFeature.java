// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

public enum AIModelFeature {
    CHAT,
    STREAMING,
    EMBEDDING,
    VISION,
    FUNCTIONS
}
