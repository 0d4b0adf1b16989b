// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql.schema;

/**
 * A schema an internal database keeps: the create script path (the dialect id and ".sql" are added),
 * the prefix of the update scripts (the version and ".sql" are added; empty for none) and the versions.
 */
public class SQLSchemaConfig {
    private final String schemaId;
    private final String createScriptPath;
    private final String updateScriptPrefix;
    private final int schemaVersionActual;
    private final int schemaVersionObsolete;
    private final SQLSchemaVersionManager versionManager;
    private final ClassLoader classLoader;

    public SQLSchemaConfig(String schemaId, String createScriptPath, String updateScriptPrefix, int schemaVersionActual,
                           int schemaVersionObsolete, SQLSchemaVersionManager versionManager, ClassLoader classLoader) {
        this.schemaId = schemaId;
        this.createScriptPath = createScriptPath;
        this.updateScriptPrefix = updateScriptPrefix;
        this.schemaVersionActual = schemaVersionActual;
        this.schemaVersionObsolete = schemaVersionObsolete;
        this.versionManager = versionManager;
        this.classLoader = classLoader;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getCreateScriptPath() {
        return createScriptPath;
    }

    public String getUpdateScriptPrefix() {
        return updateScriptPrefix;
    }

    public int getSchemaVersionActual() {
        return schemaVersionActual;
    }

    public int getSchemaVersionObsolete() {
        return schemaVersionObsolete;
    }

    public SQLSchemaVersionManager getVersionManager() {
        return versionManager;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
