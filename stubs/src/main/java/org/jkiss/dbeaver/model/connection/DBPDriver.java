// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;

import java.util.List;

/** A JDBC driver of the registry: its class, libraries and script dialect. */
public class DBPDriver {
    public interface DriverLoader {
        Object getDriverInstance(DBRProgressMonitor monitor) throws DBException;
    }

    public interface DialectFactory {
        SQLDialect createInstance();
    }

    private final String id;
    private final String fullName;
    private final String driverClassName;
    private final DialectFactory scriptDialect;
    private final List<DBPDriverLibrary> driverLibraries;

    public DBPDriver(String id, String fullName, String driverClassName, DialectFactory scriptDialect, List<DBPDriverLibrary> driverLibraries) {
        this.id = id;
        this.fullName = fullName;
        this.driverClassName = driverClassName;
        this.scriptDialect = scriptDialect;
        this.driverLibraries = driverLibraries;
    }

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public DBPDriver createOriginalCopy() {
        return new DBPDriver(id, fullName, driverClassName, scriptDialect, driverLibraries);
    }

    public DriverLoader getDefaultDriverLoader() {
        return monitor -> {
            try {
                // This stub loads the driver class with Class.forName from the stub's own class
                // path, ignoring the monitor and the driver libraries, unlike DBeaver, which loads
                // the class through a class loader built over the driver's library files.
                return Class.forName(driverClassName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new DBException("Cannot load driver class " + driverClassName, e);
            }
        };
    }

    public DialectFactory getScriptDialect() {
        return scriptDialect;
    }

    public List<DBPDriverLibrary> getDriverLibraries() {
        return driverLibraries;
    }
}
