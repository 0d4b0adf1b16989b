// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.erd;

import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A line between two entities, with the pairs of attributes it joins. It registers itself as an
 * association of its source and a reference of its target.
 */
public class ERDAssociation extends ERDObject<DBSEntityAssociation> {
    private final ERDEntity sourceEntity;
    private final ERDEntity targetEntity;
    private final List<ERDEntityAttribute> sourceAttributes = new ArrayList<>();
    private final List<ERDEntityAttribute> targetAttributes = new ArrayList<>();

    public ERDAssociation(ERDEntity sourceEntity, ERDEntity targetEntity, boolean reflect) {
        this(null, sourceEntity, targetEntity, reflect);
    }

    public ERDAssociation(DBSEntityAssociation association, ERDEntity sourceEntity, ERDEntity targetEntity, boolean reflect) {
        super(association);
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        sourceEntity.addAssociation(this, reflect);
        targetEntity.addReferenceAssociation(this, reflect);
    }

    public ERDObject<?> getSourceEntity() {
        return sourceEntity;
    }

    public ERDObject<?> getTargetEntity() {
        return targetEntity;
    }

    public List<ERDEntityAttribute> getSourceAttributes() {
        return sourceAttributes;
    }

    public List<ERDEntityAttribute> getTargetAttributes() {
        return targetAttributes;
    }

    public void addCondition(ERDEntityAttribute sourceAttribute, ERDEntityAttribute targetAttribute) {
        sourceAttributes.add(sourceAttribute);
        targetAttributes.add(targetAttribute);
    }

    @Override
    public String getName() {
        return object != null ? object.getName() : sourceEntity.getName() + " - " + targetEntity.getName();
    }

    public Map<String, Object> toMap(ERDContext context, boolean fullInfo) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", getName());
        map.put("source", sourceEntity.getDisplayName());
        map.put("target", targetEntity.getDisplayName());
        map.put("sourceAttributes", sourceAttributes.stream().map(ERDObject::getName).toList());
        map.put("targetAttributes", targetAttributes.stream().map(ERDObject::getName).toList());
        return map;
    }
}
