// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.connection;

import java.nio.file.Path;

/** A driver library file; its local file lies in the driver's folder. */
public record DBPDriverLibrary(Path getLocalFile) {
}
