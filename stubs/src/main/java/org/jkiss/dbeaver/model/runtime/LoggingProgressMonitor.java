// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.Log;

public class LoggingProgressMonitor extends VoidProgressMonitor {
    public LoggingProgressMonitor() {
    }

    public LoggingProgressMonitor(Log log) {
    }
}
