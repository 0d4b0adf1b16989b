/*
 * Turns an entity into a RAGObjectDescription: schema text from the schema generator under fixed
 * options, plus a key derived from the context's datasource; RAGIndexBuilder checksums this text
 * to detect changes.
 */
package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AISchemaGenerationOptions;
import org.jkiss.dbeaver.model.ai.AISchemaGenerator;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class RAGObjectDescriber {

    /**
     * Column types, constraints and foreign keys are left out and object comments are kept, so a
     * change to only the omitted parts leaves the text and checksum the same.
     */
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

    public RAGObjectDescription describe(DBRProgressMonitor monitor, DBSEntity entity, AIDatabaseContext ctx) throws DBException {
        // Uses the fixed options, so the text, and with it the checksum, changes only with the
        // entity and not with the user's generation settings.
        String schemaDescription = schemaGenerator.generateSchema(
            monitor,
            ctx.getExecutionContext(),
            OPTIONS,
            entity
        );
        return new RAGObjectDescription(
            RAGObjectKey.fromEntity(ctx.getExecutionContext().getDataSource(), entity),
            schemaDescription
        );
    }

}
