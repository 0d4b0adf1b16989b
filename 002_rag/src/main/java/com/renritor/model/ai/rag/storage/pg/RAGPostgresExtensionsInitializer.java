/*
 * Prepares a PostgreSQL connection for RAG storage by making sure each required extension, here
 * only vector, is offered by the server and then creating it. An unavailable extension stops
 * initialization with a message telling the user to install it on the server side.
 */
package com.renritor.model.ai.rag.storage.pg;

import com.renritor.model.ai.rag.storage.RAGDatabaseExtensionsInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDriver;

public class RAGPostgresExtensionsInitializer implements RAGDatabaseExtensionsInitializer {
    private final List<String> requiredExtensions = List.of("vector");

    @Override
    public void initializeExtensions(DBPDriver driver, Connection connection) throws DBException {
        // Load Postgres extensions

        for (String extension : requiredExtensions) {
            // Checking availability first replaces a raw CREATE EXTENSION failure with a clear
            // install message.
            if (!isExtensionAvailable(connection, extension)) {
                throw new DBException(String.format(
                        "Postgres %s extension is not available on the PostgreSQL server. Please install the %s extension files on the server side to use RAG features.",
                        extension, extension));
            }

            // IF NOT EXISTS makes repeated initialization on the same database harmless.
            installExtension(connection, extension);
        }
    }

    private boolean isExtensionAvailable(Connection connection, String extensionName) throws DBException {
        // EXISTS always produces one boolean row, and the false fallback covers the case where no
        // row is returned.
        String sql = "SELECT EXISTS (SELECT 1 FROM pg_available_extensions WHERE name = ?);";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // Use parameter binding instead of string concatenation
            stmt.setString(1, extensionName);

            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getBoolean(1);
            }

            return false;
        } catch (Exception e) {
            throw new DBException("Error checking PostgreSQL " + extensionName + " extension availability", e);
        }
    }

    private void installExtension(Connection connection, String extensionName) throws DBException {
        // CREATE EXTENSION is a DDL statement; certain forms cannot be prepared.
        String sql = String.format("CREATE EXTENSION IF NOT EXISTS %s;", extensionName);

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        } catch (Exception e) {
            throw new DBException("Error installing PostgreSQL " + extensionName + " extension", e);
        }
    }

    @Override
    public Map<Object, Object> getConnectionProperties(String driver) {
        // No extra connection properties are requested for PostgreSQL, unlike SQLite, which has to
        // enable extension loading.
        return Map.of();
    }
}
