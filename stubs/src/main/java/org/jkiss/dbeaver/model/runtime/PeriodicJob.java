// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs doJob first after the schedule delay, then every period, on a daemon thread. */
public abstract class PeriodicJob {
    private final String name;
    private final Duration period;
    private ScheduledExecutorService executor;

    protected PeriodicJob(String name, DBPPlatform platform, Duration period) {
        this.name = name;
        this.period = period;
    }

    protected abstract void doJob(DBRProgressMonitor monitor);

    public synchronized void schedule(Duration delay) {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            });
        }
        executor.scheduleAtFixedRate(() -> doJob(new VoidProgressMonitor()),
            delay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
    }

    public synchronized void cancel() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
