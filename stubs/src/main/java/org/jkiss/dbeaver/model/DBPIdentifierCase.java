// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model;

import java.util.Locale;

public enum DBPIdentifierCase {
    UPPER,
    LOWER,
    MIXED;

    public String transform(String value) {
        return switch (this) {
            case UPPER -> value.toUpperCase(Locale.ROOT);
            case LOWER -> value.toLowerCase(Locale.ROOT);
            case MIXED -> value;
        };
    }
}
