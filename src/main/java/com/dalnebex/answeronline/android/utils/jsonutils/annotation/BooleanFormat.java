/*
 * Field annotation kept at runtime for reflection, holding a required trueFormat string and a
 * falseFormat string that defaults to "false".
 */
package com.dalnebex.answeronline.android.utils.jsonutils.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BooleanFormat {
    String trueFormat();
    String falseFormat() default "false";
}
