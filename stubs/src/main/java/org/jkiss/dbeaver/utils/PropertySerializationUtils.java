// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public final class PropertySerializationUtils {
    private PropertySerializationUtils() {
    }

    public static GsonBuilder baseSecurePropertiesGsonBuilder() {
        return new GsonBuilder();
    }

    /** Sets the object's fields named by the map's keys (their serialized names), leaving the others. */
    public static void updateCredentialsFromProperties(DBRProgressMonitor monitor, Object object, Map<String, Object> properties) {
        Gson gson = baseSecurePropertiesGsonBuilder().create();
        JsonObject merged = gson.toJsonTree(object).getAsJsonObject();
        gson.toJsonTree(properties).getAsJsonObject().entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
        Object updated = gson.fromJson(merged, object.getClass());
        try {
            for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(object, field.get(updated));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
