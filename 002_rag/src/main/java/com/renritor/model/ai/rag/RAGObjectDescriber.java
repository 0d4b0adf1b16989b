package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AISchemaGenerationOptions;
import org.jkiss.dbeaver.model.ai.AISchemaGenerator;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class RAGObjectDescriber {

    private static final AISchemaGenerationOptions OPTIONS = AISchemaGenerationOptions.builder()
        .withSendColumnTypes(false)
        .withSendObjectComment(true)
        .withSendConstraints(false)
        .withSendForeignKeys(false)
        .build();
    private final AISchemaGenerator schemaGenerator;

    public RAGObjectDescriber(AISchemaGenerator schemaGenerator) {
        this.schemaGenerator = schemaGenerator;
    }

    /**
     * The key is built the same way as in findObjectsToIndex, so description.key() matches the
     * stored-record lookup.
     */
    public RAGObjectDescription describe(DBRProgressMonitor monitor, DBSEntity entity, AIDatabaseContext ctx) throws DBException {
        // Uses the context's generation options, so changing them changes the text, the checksum,
        // and therefore triggers reindexing.
        String schemaDescription = schemaGenerator.generateSchema(
            monitor,
            ctx.getExecutionContext(),
            ctx.getSchemaGenerationOptions(),
            entity
        );
        return new RAGObjectDescription(
            RAGObjectKey.fromEntity(ctx.getExecutionContext().getDataSource(), entity),
            schemaDescription
        );
    }

}
