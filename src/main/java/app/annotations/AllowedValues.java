/*
 * Declares a documented method annotation, kept at runtime, that holds an array of string values
 * and a boolean flag defaulting to false.
 */
package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface AllowedValues {

    String[] value();

    boolean allowUnsafeNonAsciiValues() default false;
}
