// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.erd;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPQualifiedObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.utils.CommonUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ERDEntity extends ERDObject<DBSEntity> implements DBPQualifiedObject {
    private final List<ERDEntityAttribute> attributes = new ArrayList<>();
    private final List<ERDAssociation> associations = new ArrayList<>();
    private final List<ERDAssociation> references = new ArrayList<>();
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private String alias;
    private boolean primary;

    public ERDEntity(DBRProgressMonitor monitor, DBSEntity entity) throws DBException {
        super(entity);
        entity.getAttributes(monitor).stream()
            .sorted(Comparator.comparingInt(DBSEntityAttribute::getOrdinalPosition))
            .forEach(attribute -> attributes.add(new ERDEntityAttribute(attribute)));
    }

    public List<ERDEntityAttribute> getAttributes() {
        return attributes;
    }

    public List<ERDEntityAttribute> getCheckedAttributes() {
        return attributes.stream().filter(ERDEntityAttribute::isChecked).toList();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    String getDisplayName() {
        return CommonUtils.isEmpty(alias) ? getName() : alias;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /** Associations that start at this entity. */
    public List<ERDAssociation> getAssociations() {
        return associations;
    }

    /** Associations that end at this entity. */
    public List<ERDAssociation> getReferences() {
        return references;
    }

    void addAssociation(ERDAssociation association, boolean reflect) {
        associations.add(association);
        if (reflect) {
            firePropertyChange("ASSOCIATION", null, association);
        }
    }

    void addReferenceAssociation(ERDAssociation association, boolean reflect) {
        references.add(association);
        if (reflect) {
            firePropertyChange("REFERENCE", null, association);
        }
    }

    public void removeAssociation(ERDAssociation association, boolean reflect) {
        associations.remove(association);
        if (reflect) {
            firePropertyChange("ASSOCIATION", association, null);
        }
    }

    public void removeReferenceAssociation(ERDAssociation association, boolean reflect) {
        references.remove(association);
        if (reflect) {
            firePropertyChange("REFERENCE", association, null);
        }
    }

    /** Adds an association for each foreign key of this entity that refers to an entity on the diagram. */
    public void addModelRelations(DBRProgressMonitor monitor, ERDDiagram diagram, boolean resolveRefs, boolean reflect) throws DBException {
        for (DBSEntityAssociation foreignKey : getObject().getAssociations(monitor)) {
            if (associations.stream().anyMatch(a -> a.getObject() == foreignKey)) {
                continue;
            }
            for (ERDEntity target : diagram.getEntities()) {
                if (target.getObject() == foreignKey.getAssociatedEntity()) {
                    ERDAssociation association = new ERDAssociation(foreignKey, this, target, reflect);
                    for (int i = 0; i < foreignKey.getAttributes().size(); i++) {
                        association.addCondition(findAttribute(foreignKey.getAttributes().get(i)),
                            target.findAttribute(foreignKey.getReferencedAttributes().get(i)));
                    }
                }
            }
        }
    }

    private ERDEntityAttribute findAttribute(DBSEntityAttribute attribute) {
        return attributes.stream().filter(a -> a.getObject() == attribute).findFirst().orElse(null);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        listeners.firePropertyChange(property, oldValue, newValue);
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        return DBUtils.getObjectFullName(getObject(), context);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
