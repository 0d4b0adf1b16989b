// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.utils;

import org.jkiss.utils.LazyValue;

/** A lazy value that can be disposed; the next getInstance creates a new one. */
public abstract class DisposableLazyValue<T, E extends Throwable> extends LazyValue<T, E> {
    protected abstract void onDispose(T disposedValue) throws E;

    public synchronized void dispose() throws E {
        if (value != null) {
            T disposed = value;
            value = null;
            onDispose(disposed);
        }
    }
}
