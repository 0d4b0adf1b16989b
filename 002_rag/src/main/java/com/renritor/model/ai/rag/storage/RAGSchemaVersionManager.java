/*
 * Tracks the RAG storage schema version in a single-row {table_prefix}AI_DB_INFO table: the
 * current version is read from that table, the latest one comes from
 * RAGDatabase.SQL_SCHEMA_CONFIG, and updates overwrite or create the row.
 */
package com.renritor.model.ai.rag.storage;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.schema.SQLSchemaVersionManager;
import org.jkiss.utils.CommonUtils;

public class RAGSchemaVersionManager implements SQLSchemaVersionManager {
    @Override
    public int getCurrentSchemaVersion(DBRProgressMonitor monitor, Connection connection, String schemaName) {
        try {
            // Any SQLException, for instance when the info table does not exist yet, yields -1
            // instead of propagating.
            Object version = JDBCUtils.executeQuery(connection,
                    "SELECT VERSION FROM {table_prefix}AI_DB_INFO");
            return CommonUtils.toInt(version);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public int getLatestSchemaVersion() {
        return RAGDatabase.SQL_SCHEMA_CONFIG.getSchemaVersionActual();
    }

    @Override
    public void updateCurrentSchemaVersion(DBRProgressMonitor monitor, Connection connection, String schemaName, int version) throws SQLException {
        // Update or insert single row with new version and timestamp
        int updateCount = JDBCUtils.executeUpdate(connection,
                "UPDATE {table_prefix}AI_DB_INFO SET VERSION=?,UPDATE_TIME=CURRENT_TIMESTAMP",
                version);
        // The UPDATE has no WHERE clause, so it rewrites every row; on an empty table it reports 0
        // rows and the version is inserted as the first row.
        if (updateCount <= 0) {
            JDBCUtils.executeSQL(connection,
                    "INSERT INTO {table_prefix}AI_DB_INFO (VERSION,UPDATE_TIME) VALUES(?,CURRENT_TIMESTAMP)",
                    version);
        }
    }
}
