// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

public class DBPWorkspace {
    private final Path metadataFolder;

    public DBPWorkspace(Path metadataFolder) {
        this.metadataFolder = metadataFolder;
    }

    public Path getMetadataFolder() {
        return metadataFolder;
    }
}
