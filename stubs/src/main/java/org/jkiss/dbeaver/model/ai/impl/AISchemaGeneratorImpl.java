// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.impl;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AISchemaGenerationOptions;
import org.jkiss.dbeaver.model.ai.AISchemaGenerator;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.utils.CommonUtils;

/** Describes an entity as "name(column type, ...)", with its comment and foreign keys where the options ask. */
public class AISchemaGeneratorImpl implements AISchemaGenerator {
    @Override
    public String generateSchema(DBRProgressMonitor monitor, DBCExecutionContext executionContext, AISchemaGenerationOptions options, DBSEntity entity) throws DBException {
        StringBuilder text = new StringBuilder(DBUtils.getQuotedIdentifier(entity)).append('(');
        boolean first = true;
        for (DBSEntityAttribute attribute : entity.getAttributes(monitor)) {
            text.append(first ? "" : ", ").append(DBUtils.getQuotedIdentifier(attribute));
            if (options.sendColumnTypes()) {
                text.append(' ').append(attribute.getTypeName());
            }
            first = false;
        }
        text.append(')');
        if (options.sendForeignKeys()) {
            for (DBSEntityAssociation fk : entity.getAssociations(monitor)) {
                text.append(", references ").append(DBUtils.getQuotedIdentifier(fk.getAssociatedEntity()));
            }
        }
        if (options.sendObjectComment() && !CommonUtils.isEmpty(entity.getDescription())) {
            text.append(" -- ").append(entity.getDescription());
        }
        return text.toString();
    }
}
