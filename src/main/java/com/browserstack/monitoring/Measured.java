package com.browserstack.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose duration MeasureAspect records as a key metric. Kept at run time, since the
 * aspect reads it from the intercepted method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Measured {
    Events event();

    Stage stage();

    /**
     * The empty default lets a method leave the hook type unset.
     */
    String hookType() default "";
}
