// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

/** Marks a bean property shown in the host's property editors. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    int order() default Integer.MAX_VALUE;

    boolean required() default false;

    boolean password() default false;

    boolean hidden() default false;

    boolean nonSecuredProperty() default false;

    String keyName() default "";

    String category() default "";

    String features() default "";

    String requiredFeatures() default "";

    String hideExpr() default "";

    long min() default Long.MIN_VALUE;

    Class<? extends IPropertyValueListProvider> listProvider() default IPropertyValueListProvider.class;

    Class<?> localizationOwner() default Object.class;
}
