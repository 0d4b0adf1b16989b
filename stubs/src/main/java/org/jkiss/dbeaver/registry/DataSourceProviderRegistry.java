// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.registry;

import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.connection.DBPDriverLibrary;
import org.jkiss.dbeaver.model.sql.SQLDialect;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The drivers the host ships. Driver files lie under the drivers folder: the DRIVERS_HOME variable, or
 * .renritor/drivers in the user's home.
 */
public final class DataSourceProviderRegistry {
    private static final DataSourceProviderRegistry INSTANCE = new DataSourceProviderRegistry();

    private final Map<String, DBPDriver> drivers;

    private DataSourceProviderRegistry() {
        String home = System.getenv("DRIVERS_HOME");
        Path driversHome = home == null || home.isBlank()
            ? Path.of(System.getProperty("user.home"), ".renritor", "drivers")
            : Path.of(home);
        drivers = Map.of(
            "sqlite_jdbc", new DBPDriver("sqlite_jdbc", "SQLite", "org.sqlite.JDBC",
                () -> new SQLDialect("sqlite", DBPIdentifierCase.MIXED),
                List.of(new DBPDriverLibrary(driversHome.resolve("sqlite").resolve("sqlite-jdbc.jar")))),
            "postgres-jdbc", new DBPDriver("postgres-jdbc", "PostgreSQL", "org.postgresql.Driver",
                () -> new SQLDialect("postgresql", DBPIdentifierCase.LOWER),
                List.of(new DBPDriverLibrary(driversHome.resolve("postgresql").resolve("postgresql.jar")))));
    }

    public static DataSourceProviderRegistry getInstance() {
        return INSTANCE;
    }

    public DBPDriver findDriver(String driverId) {
        return drivers.get(driverId);
    }
}
