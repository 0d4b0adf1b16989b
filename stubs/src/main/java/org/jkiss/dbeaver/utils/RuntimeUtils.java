// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.utils;

public final class RuntimeUtils {
    private RuntimeUtils() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
