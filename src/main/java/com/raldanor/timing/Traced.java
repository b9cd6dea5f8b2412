package com.raldanor.timing;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be added in the methods that have to be considered as
 * inside the profiling. Properties:
 * <ul>
 * <li><code>tag</code> identify the tag in the string representation of
 * the {@link TimingStatistics}. If you leave the default value, then
 * the name of the method is automatically chosen.</li>
 * <li><code>message</code> an optional message for the sample.</li>
 * </ul>
 */
@Documented
@Target({ ElementType.CONSTRUCTOR, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Traced
{
    // Sentinel compared with equals in Timing.getTag.
    String DEFAULT_TAG_NAME = "@@USE_METHOD_NAME";



    // Must stay equal to DEFAULT_TAG_NAME, or the method-name fallback stops working.
    String tag() default "@@USE_METHOD_NAME";



    // Text inside '{' '}' is evaluated as JEXL with $0.., $this, $name, $return and $exception.
    String message() default "";
}
