// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.auth;

import java.lang.annotation.*;

/** Marks a property that belongs to an authentication context. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthProperty {
    String authContextType();

    String unavailableIf() default "";
}
