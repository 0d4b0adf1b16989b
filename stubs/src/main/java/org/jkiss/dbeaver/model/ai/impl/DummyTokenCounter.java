// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.impl;

/** Estimates one token per four characters. */
public class DummyTokenCounter implements TokenCounter {
    private static final int CHARS_PER_TOKEN = 4;

    @Override
    public int count(String text) {
        return (text.length() + CHARS_PER_TOKEN - 1) / CHARS_PER_TOKEN;
    }

    @Override
    public String truncateToTokenLimit(String text, int tokenLimit) {
        long maxChars = (long) tokenLimit * CHARS_PER_TOKEN;
        return text.length() <= maxChars ? text : text.substring(0, (int) maxChars);
    }
}
