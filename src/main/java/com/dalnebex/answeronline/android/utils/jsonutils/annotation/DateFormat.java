/*
 * Field annotation kept at runtime for reflection, carrying one required format string for the
 * annotated field.
 */
package com.dalnebex.answeronline.android.utils.jsonutils.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DateFormat {
    String format();
}
