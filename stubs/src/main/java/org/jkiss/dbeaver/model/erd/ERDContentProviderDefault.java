// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.erd;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.util.List;

public class ERDContentProviderDefault {
    /** Hides the attributes that are neither checked nor used by an association of their entity. */
    public void hideUnusedColumns(DBRProgressMonitor monitor, List<ERDEntity> entities) {
        for (ERDEntity entity : entities) {
            for (ERDEntityAttribute attribute : entity.getAttributes()) {
                boolean used = attribute.isChecked()
                    || entity.getAssociations().stream().anyMatch(a -> a.getSourceAttributes().contains(attribute))
                    || entity.getReferences().stream().anyMatch(a -> a.getTargetAttributes().contains(attribute));
                attribute.setHidden(!used);
            }
        }
    }
}
