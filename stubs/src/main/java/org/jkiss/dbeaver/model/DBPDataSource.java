// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.sql.SQLDialect;

public interface DBPDataSource {
    DBPDataSourceContainer getContainer();

    SQLDialect getSQLDialect();
}
