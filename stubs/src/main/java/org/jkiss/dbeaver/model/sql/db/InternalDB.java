// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql.db;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.schema.SQLSchemaConfig;
import org.jkiss.dbeaver.model.sql.schema.SQLSchemaVersionManager;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;

import javax.sql.DataSource;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * A database the application keeps for itself. Its connections replace "{table_prefix}" in all SQL
 * they are given; the prefix is empty.
 */
public abstract class InternalDB<T extends InternalDatabaseConfig> {
    private static final String TABLE_PREFIX_VARIABLE = "{table_prefix}";

    protected final String name;
    protected final T databaseConfig;
    protected final List<SQLSchemaConfig> schemaConfigs;
    protected DataSource dataSource;
    protected SQLDialect dialect;

    protected InternalDB(String name, T databaseConfig, List<SQLSchemaConfig> schemaConfigs) {
        this.name = name;
        this.databaseConfig = databaseConfig;
        this.schemaConfigs = schemaConfigs;
    }

    protected Properties getProperties() {
        Properties properties = new Properties();
        if (databaseConfig.getUser() != null) {
            properties.put("user", databaseConfig.getUser());
        }
        if (databaseConfig.getPassword() != null) {
            properties.put("password", databaseConfig.getPassword());
        }
        return properties;
    }

    public synchronized Connection getDatabaseConnection() throws DBCException {
        if (dataSource == null) {
            throw new DBCException(name + " is not initialized", null);
        }
        try {
            return (Connection) prefixing(dataSource.getConnection(), Connection.class);
        } catch (SQLException e) {
            throw new DBCException("Cannot connect to " + name, e);
        }
    }

    /** Wraps a connection or statement so that SQL given to it has the table prefix put in. */
    private static Object prefixing(Object target, Class<?> type) {
        return Proxy.newProxyInstance(InternalDB.class.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String sql) {
                args[0] = sql.replace(TABLE_PREFIX_VARIABLE, "");
            }
            try {
                Object result = method.invoke(target, args);
                return result instanceof Statement && method.getReturnType() == Statement.class
                    ? prefixing(result, Statement.class) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    protected void initSchema(DBRProgressMonitor monitor, Connection connection) throws Exception {
        initializeSchema(monitor, connection);
    }

    protected abstract void initializeSchema(DBRProgressMonitor monitor, Connection connection) throws Exception;

    /** Runs each schema's create script when its version manager finds no schema, then records the version. */
    protected void createSchemaIfNotExists(Connection connection) throws DBException, SQLException {
        for (SQLSchemaConfig config : schemaConfigs) {
            SQLSchemaVersionManager versionManager = config.getVersionManager();
            if (versionManager.getCurrentSchemaVersion(null, connection, config.getSchemaId()) < 0) {
                runScript(connection, config, config.getCreateScriptPath() + "_" + dialect.getDialectId() + ".sql");
                versionManager.updateCurrentSchemaVersion(null, connection, config.getSchemaId(), versionManager.getLatestSchemaVersion());
            }
        }
    }

    /** Runs the update scripts from the current version up to the latest one, then records it. */
    protected void updateSchema(DBRProgressMonitor monitor, Connection connection) throws DBException, SQLException {
        for (SQLSchemaConfig config : schemaConfigs) {
            SQLSchemaVersionManager versionManager = config.getVersionManager();
            int current = versionManager.getCurrentSchemaVersion(monitor, connection, config.getSchemaId());
            int latest = versionManager.getLatestSchemaVersion();
            if (current < config.getSchemaVersionObsolete()) {
                throw new DBException(name + " schema version " + current + " is too old to update");
            }
            if (current < latest) {
                if (!config.getUpdateScriptPrefix().isEmpty()) {
                    for (int version = current + 1; version <= latest; version++) {
                        runScript(connection, config, config.getUpdateScriptPrefix() + version + ".sql");
                    }
                }
                versionManager.updateCurrentSchemaVersion(monitor, connection, config.getSchemaId(), latest);
            }
        }
    }

    private void runScript(Connection connection, SQLSchemaConfig config, String path) throws DBException, SQLException {
        String script;
        try (InputStream in = config.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new DBException("Schema script not found: " + path);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DBException("Cannot read schema script " + path, e);
        }
        try (Statement statement = connection.createStatement()) {
            for (String sql : script.split(";\\s*(\\n|$)")) {
                if (!sql.isBlank()) {
                    statement.execute(sql.replace(TABLE_PREFIX_VARIABLE, ""));
                }
            }
        }
    }

    protected DBPDriver getDatabaseDriver(DataSourceProviderRegistry registry) throws DBException {
        DBPDriver driver = registry.findDriver(databaseConfig.getDriver());
        if (driver == null) {
            throw new DBException("Driver '" + databaseConfig.getDriver() + "' not found");
        }
        return driver;
    }
}
