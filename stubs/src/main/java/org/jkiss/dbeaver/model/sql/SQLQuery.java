// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPDataSource;

public class SQLQuery {
    private final DBPDataSource dataSource;
    private final String originalText;
    private String text;

    public SQLQuery(DBPDataSource dataSource, String text) {
        this.dataSource = dataSource;
        this.originalText = text;
        this.text = text;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
