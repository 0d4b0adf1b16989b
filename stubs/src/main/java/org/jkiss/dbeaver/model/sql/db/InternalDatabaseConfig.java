// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql.db;

public interface InternalDatabaseConfig {
    String getDriver();

    String getUrl();

    String getUser();

    String getPassword();
}
