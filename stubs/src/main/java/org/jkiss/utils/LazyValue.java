// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.utils;

/** Creates its value once, on the first getInstance. */
public abstract class LazyValue<T, E extends Throwable> {
    protected T value;

    protected abstract T initialize() throws E;

    public synchronized T getInstance() throws E {
        if (value == null) {
            value = initialize();
        }
        return value;
    }
}
