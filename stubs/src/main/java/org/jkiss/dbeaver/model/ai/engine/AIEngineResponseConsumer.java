// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.dbeaver.model.ai.AIUsage;

public interface AIEngineResponseConsumer {
    void nextChunk(AIEngineResponseChunk chunk);

    void usage(AIUsage usage);

    void completeBlock();

    void error(Throwable error);
}
