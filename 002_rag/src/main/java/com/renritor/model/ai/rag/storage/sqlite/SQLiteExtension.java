package com.renritor.model.ai.rag.storage.sqlite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.connection.DBPDriverLibrary;
import org.jkiss.dbeaver.utils.RuntimeUtils;

public interface SQLiteExtension {

    /**
     * Returns the name of the SQLite extension
     *
     * @return Name of the SQLite extension
     */
    String name();

    /**
     * Checks if the specified SQLite extension is loaded in the connection
     *
     * @param targetConnection SQLite connection
     * @return true if the extension is loaded, false otherwise
     * @throws DBException If there is an error checking the extension
     */
    boolean isLoaded(@NotNull Connection targetConnection) throws DBException;

    /**
     * Loads the specified SQLite extension in the connection
     *
     * @param driver           SQLite driver with the extension
     * @param targetConnection SQLite connection
     * @throws DBException If there is an error loading the extension
     */
    default void loadExtension(@NotNull DBPDriver driver, @NotNull Connection targetConnection) throws DBException {
        String extensionPath = extensionFilePath(driver).toAbsolutePath().toString().replace("\\", "\\\\");
        // Single quotes are doubled so the path stays inside the SQL string literal.
        String loadExtensionSQL = "SELECT load_extension('" + extensionPath.replace("'", "''") + "')";
        try (Statement statement = targetConnection.createStatement()) {
            statement.execute(loadExtensionSQL);
        } catch (Exception e) {
            throw new DBException("Error loading SQLite extension from " + extensionPath, e);
        }
    }

    /**
     * Returns the path to the extension library file
     *
     * @param driver SQLite driver with the extension
     * @return Path of the extension library file
     */
    default Path extensionFilePath(@NotNull DBPDriver driver) throws DBException {
        // The first driver library that has a local file decides where the extensions live; they
        // sit next to it in an "extensions" folder.
        Path sqLiteDriver = driver.getDriverLibraries().stream()
            .map(DBPDriverLibrary::getLocalFile)
            .filter(Objects::nonNull)
            .findFirst()
            .orElseThrow(() -> new DBException("SQLite extension library not found"));
        // For example, <driver folder>/extensions/sqlite-vec for VecExtension.
        Path extensionsFolder = sqLiteDriver.getParent().resolve("extensions").resolve(name());
        if (Files.notExists(extensionsFolder)) {
            throw new DBException("SQLite extension folder not found: " + extensionsFolder);
        }
        // A holder is used because the lambda below cannot reassign a local variable.
        AtomicReference<Path> finalPath = new AtomicReference<>(extensionsFolder);
        // Windows adds only the OS segment. Other systems add the OS and then the architecture,
        // e.g. extensions/sqlite-vec/<os>/<arch>.
        Stream.of(Platform.getOS(), RuntimeUtils.isWindows() ? null : Platform.getOSArch())
            .filter(Objects::nonNull)
            .forEach(part -> finalPath.set(finalPath.get().resolve(part)));
        // Files.list gives no defined order, so the folder should hold exactly one non-hidden
        // file. Entries whose hidden check fails are skipped.
        try (Stream<Path> stream = Files.list(finalPath.get())) {
            return stream.filter(it -> {
                try {
                    return !Files.isHidden(it);
                } catch (IOException e) {
                    return false;
                }
            }).findFirst().orElseThrow(() -> new DBException("SQLite extension file not found in: " + finalPath.get()));
        } catch (IOException e) {
            throw new DBException("Error accessing SQLite extension folder: " + finalPath.get(), e);
        }
    }
}
