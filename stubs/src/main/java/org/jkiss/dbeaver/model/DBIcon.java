// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model;

public record DBIcon(String id, String path) {
    /** The host loads the images of a class's icon fields; here there is nothing to load. */
    public static void loadIcons(Class<?> iconsClass) {
    }
}
