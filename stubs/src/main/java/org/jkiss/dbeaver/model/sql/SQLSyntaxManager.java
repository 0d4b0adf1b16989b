// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPIdentifierCase;

public class SQLSyntaxManager {
    private final DBPIdentifierCase keywordCase;

    public SQLSyntaxManager(DBPIdentifierCase keywordCase) {
        this.keywordCase = keywordCase;
    }

    public DBPIdentifierCase getKeywordCase() {
        return keywordCase;
    }
}
