// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.erd;

import org.jkiss.dbeaver.model.DBPNamedObject;

/** A diagram element for a database object; user data is what the diagram's owner ties to it. */
public abstract class ERDObject<T extends DBPNamedObject> implements DBPNamedObject {
    protected final T object;
    private Object userData;

    protected ERDObject(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    @Override
    public String getName() {
        return object == null ? null : object.getName();
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
