/*
 * Gives the sqlite-vec SQLite extension its name and a loaded-check, and takes file lookup and
 * loading from the shared interface defaults. The name "sqlite-vec" picks the extensions subfolder
 * that the inherited path lookup searches beside the driver library.
 */
package com.renritor.model.ai.rag.storage.sqlite;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDriver;

public class VecExtension implements SQLiteExtension {
    @Override
    public String name() {
        return "sqlite-vec";
    }

    @Override
    public boolean isLoaded(@NotNull Connection targetConnection) throws DBException {
        // The extension counts as loaded when SQLite lists a function named vec_add, so a single
        // returned row is enough for a true result.
        String query = "SELECT 1 FROM pragma_function_list() WHERE name='vec_add'";
        try (Statement statement = targetConnection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(query);
            return resultSet.next();
        } catch (SQLException e) {
            throw new DBException("Error checking if vec extension is loaded", e);
        }
    }

    @Override
    public Path extensionFilePath(@NotNull DBPDriver driver) throws DBException {
        return SQLiteExtension.super.extensionFilePath(driver);
    }
}
