// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AISchemaGenerationOptions;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

import java.util.List;

/** The database objects an AI request is about. */
public class AIDatabaseContext {
    private final DBPDataSource dataSource;
    private final AIDatabaseScope scope;
    private final DBSObjectContainer scopeObject;
    private final List<DBSObject> customEntities;
    private final DBCExecutionContext executionContext;
    private final AISchemaGenerationOptions schemaGenerationOptions;

    private AIDatabaseContext(Builder builder) {
        this.dataSource = builder.dataSource;
        this.scope = builder.scope;
        this.scopeObject = builder.scopeObject;
        this.customEntities = builder.customEntities;
        this.executionContext = builder.executionContext;
        this.schemaGenerationOptions = builder.schemaGenerationOptions;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public AIDatabaseScope getScope() {
        return scope;
    }

    public DBSObjectContainer getScopeObject() {
        return scopeObject;
    }

    public List<DBSObject> getCustomEntities() {
        return customEntities;
    }

    public DBCExecutionContext getExecutionContext() {
        return executionContext;
    }

    public AISchemaGenerationOptions getSchemaGenerationOptions() {
        return schemaGenerationOptions;
    }

    public static class Builder {
        private final DBPDataSource dataSource;
        private AIDatabaseScope scope = AIDatabaseScope.CURRENT_SCHEMA;
        private DBSObjectContainer scopeObject;
        private List<DBSObject> customEntities;
        private DBCExecutionContext executionContext;
        private AISchemaGenerationOptions schemaGenerationOptions = AISchemaGenerationOptions.builder().build();

        public Builder(DBPDataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder setScope(AIDatabaseScope scope) {
            this.scope = scope;
            return this;
        }

        public Builder setScopeObject(DBSObjectContainer scopeObject) {
            this.scopeObject = scopeObject;
            return this;
        }

        public Builder setCustomEntities(List<DBSObject> customEntities) {
            this.customEntities = customEntities;
            return this;
        }

        public Builder setExecutionContext(DBCExecutionContext executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        public Builder setSchemaGenerationOptions(AISchemaGenerationOptions options) {
            this.schemaGenerationOptions = options;
            return this;
        }

        public AIDatabaseContext build() {
            return new AIDatabaseContext(this);
        }
    }
}
