/*
 * Runs the internal database that holds RAG data. init resolves the driver, builds a DBCP
 * connection pool, then opens one connection to set the dialect and create or upgrade the RAG
 * schema. Every connection handed out passes through the extensions initializer first, and the
 * initializer also contributes driver connection properties. init has to run before
 * getDatabaseConnection, because it is what assigns the pool to dataSource.
 */
package com.renritor.model.ai.rag.storage;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DriverConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.LoggingProgressMonitor;
import org.jkiss.dbeaver.model.sql.db.InternalDB;
import org.jkiss.dbeaver.model.sql.schema.SQLSchemaConfig;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;

public class RAGDatabase extends InternalDB<RAGDatabaseConfiguration> {

    private static final Log log = Log.getLog(RAGDatabase.class);
    private static final String SCHEMA_ID = "RAG";

    /**
     * Registers schema id RAG with scripts under db/rag_create, versioned by
     * RAGSchemaVersionManager.
     */
    static final SQLSchemaConfig SQL_SCHEMA_CONFIG = new SQLSchemaConfig(
        SCHEMA_ID,
        "db/rag_create",
        "",
        1,
        0,
        new RAGSchemaVersionManager(),
        RAGDatabase.class.getClassLoader()
    );

    private final RAGDatabaseExtensionsInitializer extensionsInitializer;

    public RAGDatabase(
        @NotNull final RAGDatabaseConfiguration dbConfiguration,
        @NotNull final RAGDatabaseExtensionsInitializer extensionsInitializer
    ) {
        super("RAG DB", dbConfiguration, List.of(SQL_SCHEMA_CONFIG));
        this.extensionsInitializer = extensionsInitializer;
    }

    public void init() throws DBException {
        log.debug("Initiate RAG database");

        DBPDriver driver = getDriver();
        final LoggingProgressMonitor monitor = new LoggingProgressMonitor(log);

        driver = driver.createOriginalCopy();
        // The pool is built and assigned to the inherited dataSource before the first connection
        // below is requested.
        this.dataSource = initConnectionPool((Driver) driver.getDefaultDriverLoader().getDriverInstance(monitor), driver.getFullName());
        // The schema connection is closed after use, which hands it back to the pool; any failure,
        // including dialect creation, becomes a DBException.
        try (Connection connection = getDatabaseConnection()) {
            this.dialect = driver.getScriptDialect().createInstance();
            initSchema(monitor, connection);
        } catch (Exception e) {
            throw new DBException("Error updating management database schema", e);
        }
        log.debug("\tManagement database connection established");
    }

    @Override
    public synchronized Connection getDatabaseConnection() throws DBCException {
        final Connection connection = super.getDatabaseConnection();
        try {
            extensionsInitializer.initializeExtensions(getDriver(), connection);
            return connection;
        } catch (DBException e) {
            // The connection goes back to the pool, so repeated failures do not exhaust it.
            try {
                connection.close();
            } catch (SQLException closeError) {
                e.addSuppressed(closeError);
            }
            throw new DBCException("Error initializing database extensions", e);
        }
    }

    /**
     * Rejects a null connection, then creates the schema if it is missing before applying updates,
     * since the updates need the schema in place.
     */
    protected void initializeSchema(
        @NotNull final DBRProgressMonitor monitor,
        @Nullable final Connection connection
    ) throws Exception {
        if (connection == null) {
            throw new DBException("No database connection established");
        }

        createSchemaIfNotExists(connection);

        updateSchema(monitor, connection);
    }

    /**
     * Builds the pool from the configured URL, validation query, idle limits and maximum
     * connection count.
     */
    protected DataSource initConnectionPool(@NotNull Driver driverInstance, @NotNull String fullName) {
        final String dbURL = databaseConfig.getUrl();
        log.debug("\tInitiate connection pool with management database (" + fullName + "; " + dbURL + ")");

        final DriverConnectionFactory conFactory =
            new DriverConnectionFactory(driverInstance, dbURL, getProperties());
        // Null JMX name, so the factory is not registered for management.
        final PoolableConnectionFactory pcf = new PoolableConnectionFactory(conFactory, null);
        pcf.setValidationQuery(databaseConfig.getPool().getValidationQuery());

        final GenericObjectPoolConfig<PoolableConnection> config = new GenericObjectPoolConfig<>();
        config.setMinIdle(databaseConfig.getPool().getMinIdleConnections());
        config.setMaxIdle(databaseConfig.getPool().getMaxIdleConnections());
        config.setMaxTotal(databaseConfig.getPool().getMaxConnections());

        final GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(pcf, config);
        // The factory has to know its pool so that connections it creates go back to that pool
        // when closed.
        pcf.setPool(connectionPool);

        return new PoolingDataSource<>(connectionPool);
    }

    @Override
    protected Properties getProperties() {
        // Extension properties are added last, so they replace base properties with the same name.
        final var properties = super.getProperties();
        properties.putAll(extensionsInitializer.getConnectionProperties(databaseConfig.getDriver()));
        return properties;
    }

    /**
     * Resolves the driver through the platform registry on each call; init and every connection
     * checkout both call this.
     */
    public DBPDriver getDriver() throws DBException {
        return getDatabaseDriver(DataSourceProviderRegistry.getInstance());
    }
}
