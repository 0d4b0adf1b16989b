/*
 * Loads the SQLite extensions RAG storage needs, currently one VecExtension, skipping any already
 * loaded on the connection. It asks for enable_load_extension in the connection properties.
 */
package com.renritor.model.ai.rag.storage.sqlite;

import com.renritor.model.ai.rag.storage.RAGDatabaseExtensionsInitializer;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDriver;

public class RAGSQLiteExtensionsInitializer implements RAGDatabaseExtensionsInitializer {
    private final List<SQLiteExtension> extensions = List.of(
            new VecExtension()
    );

    @Override
    public void initializeExtensions(DBPDriver driver, Connection connection) throws DBException {
        // Load SQLite extensions

        for (SQLiteExtension extension : extensions) {
            try {
                if (!extension.isLoaded(connection)) {
                    extension.loadExtension(driver, connection);
                }
            } catch (DBException e) {
                // The failure is wrapped with the extension's name so the log shows which one
                // could not load.
                throw new DBException("Error loading SQLite extension: " + extension.name(), e);
            }
        }
    }

    @Override
    public Map<Object, Object> getConnectionProperties(String driver) {
        // This property lets the driver load extensions, which loadExtension relies on.
        return Map.of("enable_load_extension", "true");
    }
}
