// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.utils;

import org.eclipse.core.runtime.Adapters;

public final class GeneralUtils {
    private GeneralUtils() {
    }

    /** The object itself when it has the type, otherwise what the Eclipse adapter manager gives. */
    public static <T> T adapt(Object object, Class<T> type) {
        return object == null ? null : Adapters.adapt(object, type, true);
    }
}
