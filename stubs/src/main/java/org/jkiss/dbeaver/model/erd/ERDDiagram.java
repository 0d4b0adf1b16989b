// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.erd;

import org.jkiss.dbeaver.model.struct.DBSObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ERDDiagram implements ERDContainer {
    private final DBSObject object;
    private final String name;
    private final ERDContentProviderDefault contentProvider;
    private final List<ERDEntity> entities = new ArrayList<>();

    public ERDDiagram(DBSObject object, String name, ERDContentProviderDefault contentProvider) {
        this.object = object;
        this.name = name;
        this.contentProvider = contentProvider;
    }

    @Override
    public List<ERDEntity> getEntities() {
        return entities;
    }

    /**
     * The reflect flag is ignored here, so no listener hears of the new entity; the host's diagram
     * fires a change for it when reflect is true.
     */
    public void addEntity(ERDEntity entity, boolean reflect) {
        entities.add(entity);
    }

    public ERDContentProviderDefault getContentProvider() {
        return contentProvider;
    }

    /** The diagram's entities with their alias and checked attributes, and every association. */
    public Map<String, Object> toMap(ERDContext context, boolean fullInfo) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        List<Map<String, Object>> entityMaps = new ArrayList<>();
        List<Map<String, Object>> associationMaps = new ArrayList<>();
        for (ERDEntity entity : entities) {
            Map<String, Object> entityMap = new LinkedHashMap<>();
            entityMap.put("name", entity.getName());
            entityMap.put("alias", entity.getAlias());
            entityMap.put("primary", entity.isPrimary());
            entityMap.put("checkedAttributes", entity.getCheckedAttributes().stream().map(ERDObject::getName).toList());
            entityMaps.add(entityMap);
            for (ERDAssociation association : entity.getAssociations()) {
                associationMaps.add(association.toMap(context, fullInfo));
            }
        }
        map.put("entities", entityMaps);
        map.put("associations", associationMaps);
        return map;
    }

    /** The host restores a saved layout here; the stand-in keeps none. */
    public void fromMap(ERDContext context, Map<String, Object> map) {
    }
}
