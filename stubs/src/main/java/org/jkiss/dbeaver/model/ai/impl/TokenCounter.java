// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.impl;

public interface TokenCounter {
    int count(String text);

    String truncateToTokenLimit(String text, int tokenLimit);
}
