// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql.parser;

import org.jkiss.dbeaver.model.sql.SQLDialect;

/** Plain stand-in: the host puts comments of the original text back into an edited query; here the text stays as given. */
public class QueryReconstructor {
    private final String originalText;

    public QueryReconstructor(SQLDialect dialect, String originalText) {
        this.originalText = originalText;
    }

    public boolean hasRecoverableComments() {
        return originalText != null && (originalText.contains("--") || originalText.contains("/*"));
    }

    public String reconstructFromOriginalFragments(String text) {
        return text;
    }
}
