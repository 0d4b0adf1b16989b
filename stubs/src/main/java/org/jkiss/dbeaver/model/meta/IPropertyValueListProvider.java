// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.meta;

public interface IPropertyValueListProvider<T> {
    default boolean allowCustomValue() {
        return true;
    }

    Object[] getPossibleValues(T object);
}
