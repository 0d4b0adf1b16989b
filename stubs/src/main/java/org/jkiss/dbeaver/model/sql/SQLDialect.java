// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPIdentifierCase;

import java.util.Locale;
import java.util.Set;

/** A SQL dialect: its id, quote string, the case it stores unquoted names in, and its reserved words. */
public class SQLDialect {
    private static final Set<String> RESERVED_WORDS = Set.of(
        "ALL", "AND", "AS", "ASC", "BY", "CASE", "CHECK", "COLUMN", "CREATE", "CROSS", "DEFAULT", "DELETE", "DESC",
        "DISTINCT", "DROP", "ELSE", "END", "EXISTS", "FROM", "FULL", "GROUP", "HAVING", "IN", "INNER", "INSERT",
        "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "LIMIT", "NATURAL", "NOT", "NULL", "ON", "OR", "ORDER", "OUTER",
        "PRIMARY", "REFERENCES", "RIGHT", "SELECT", "SET", "TABLE", "THEN", "UNION", "UPDATE", "USER", "USING",
        "VALUES", "WHEN", "WHERE");

    private final String dialectId;
    private final DBPIdentifierCase storesUnquotedCase;

    public SQLDialect(String dialectId, DBPIdentifierCase storesUnquotedCase) {
        this.dialectId = dialectId;
        this.storesUnquotedCase = storesUnquotedCase;
    }

    public String getDialectId() {
        return dialectId;
    }

    public String getIdentifierQuoteString() {
        return "\"";
    }

    public DBPIdentifierCase storesUnquotedCase() {
        return storesUnquotedCase;
    }

    public boolean isReservedWord(String word) {
        return RESERVED_WORDS.contains(word.toUpperCase(Locale.ROOT));
    }

    /** True when the name must be quoted to keep its spelling. */
    public boolean mustBeQuoted(String name) {
        if (name.isEmpty() || !name.matches("[A-Za-z_][A-Za-z0-9_$]*") || isReservedWord(name)) {
            return true;
        }
        return storesUnquotedCase != DBPIdentifierCase.MIXED && !storesUnquotedCase.transform(name).equals(name);
    }
}
