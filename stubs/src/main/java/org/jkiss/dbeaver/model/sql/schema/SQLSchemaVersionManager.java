// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql.schema;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.sql.Connection;
import java.sql.SQLException;

public interface SQLSchemaVersionManager {
    int getCurrentSchemaVersion(DBRProgressMonitor monitor, Connection connection, String schemaName) throws SQLException;

    int getLatestSchemaVersion();

    void updateCurrentSchemaVersion(DBRProgressMonitor monitor, Connection connection, String schemaName, int version) throws SQLException;
}
