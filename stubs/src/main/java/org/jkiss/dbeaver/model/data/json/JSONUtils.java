// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.data.json;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public final class JSONUtils {
    public static final Type MAP_TYPE_TOKEN = new TypeToken<Map<String, Object>>() {}.getType();

    private JSONUtils() {
    }
}
