// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.struct;

import java.util.List;

/** A foreign key: the owning entity's attributes refer to the associated entity's attributes, pair by pair. */
public interface DBSEntityAssociation extends DBSObject {
    DBSEntity getAssociatedEntity();

    List<? extends DBSEntityAttribute> getAttributes();

    List<? extends DBSEntityAttribute> getReferencedAttributes();
}
