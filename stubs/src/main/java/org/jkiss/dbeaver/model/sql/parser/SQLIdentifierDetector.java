// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql.parser;

import org.jkiss.dbeaver.model.sql.SQLDialect;

public class SQLIdentifierDetector {
    private final String quote;

    public SQLIdentifierDetector(SQLDialect dialect) {
        this.quote = dialect.getIdentifierQuoteString();
    }

    public boolean isQuoted(String identifier) {
        return identifier != null && identifier.length() >= 2 * quote.length()
            && identifier.startsWith(quote) && identifier.endsWith(quote);
    }
}
