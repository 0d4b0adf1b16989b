/*
 * Holds the connection settings of the database that stores RAG embeddings: the
 * InternalDatabaseConfig getters plus pool limits. getDatabaseType classifies the database by
 * matching the driver string against the short ids of the two known drivers.
 * RAGEmbeddingStorageFactory uses that type to choose a storage, and its tests show that it
 * refuses OTHER with "Unsupported RAG database type: OTHER".
 */
package com.renritor.model.ai.rag.storage;

import org.jkiss.dbeaver.model.sql.db.InternalDatabaseConfig;

/**
 * Connection settings of the RAG database: driver, URL, credentials and pool. The database type
 * follows from the driver.
 */
public class RAGDatabaseConfiguration implements InternalDatabaseConfig {

    public enum DatabaseType {
        SQLITE,
        POSTGRESQL,
        /**
         * Any other driver.
         */
        OTHER
    }

    /**
     * A driver of the host's driver registry, by provider and driver id.
     */
    public record DriverId(String providerId, String driverId) {
        /**
         * Only the driver id is returned, so getDatabaseType ignores providerId; the driver string
         * must hold "sqlite_jdbc" or "postgres-jdbc" itself.
         */
        public String shortId() {
            return driverId;
        }
    }

    public static final DriverId SQLITE_DRIVER_ID = new DriverId("sqlite", "sqlite_jdbc");
    public static final DriverId POSTGRESQL_DRIVER_ID = new DriverId("postgresql", "postgres-jdbc");

    private String driver;
    private String url;
    private String user;
    private String password;
    /**
     * One final Pool per configuration; callers change it through getPool and its setters rather
     * than by replacing it.
     */
    private final Pool pool = new Pool();

    /**
     * Connection pool settings.
     */
    public static class Pool {
        /**
         * Defaults: one to four idle connections, at most eight in all, validated with SELECT 1.
         */
        private int minIdleConnections = 1;
        private int maxIdleConnections = 4;
        private int maxConnections = 8;
        private String validationQuery = "SELECT 1";

        public int getMinIdleConnections() {
            return minIdleConnections;
        }

        public void setMinIdleConnections(int minIdleConnections) {
            this.minIdleConnections = minIdleConnections;
        }

        public int getMaxIdleConnections() {
            return maxIdleConnections;
        }

        public void setMaxIdleConnections(int maxIdleConnections) {
            this.maxIdleConnections = maxIdleConnections;
        }

        public int getMaxConnections() {
            return maxConnections;
        }

        public void setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
        }

        public String getValidationQuery() {
            return validationQuery;
        }

        public void setValidationQuery(String validationQuery) {
            this.validationQuery = validationQuery;
        }
    }

    @Override
    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Pool getPool() {
        return pool;
    }

    /**
     * The type of the configured driver.
     */
    public DatabaseType getDatabaseType() {
        // equals is called on the constant, so a driver that was never set gives OTHER instead of
        // a NullPointerException.
        if (SQLITE_DRIVER_ID.shortId().equals(driver)) {
            return DatabaseType.SQLITE;
        } else if (POSTGRESQL_DRIVER_ID.shortId().equals(driver)) {
            return DatabaseType.POSTGRESQL;
        }
        return DatabaseType.OTHER;
    }
}
