// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBPPreferenceStore {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(values.get(name));
    }

    public void setValue(String name, boolean value) {
        values.put(name, String.valueOf(value));
    }
}
