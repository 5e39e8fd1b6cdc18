/*
 * Field annotation kept at runtime for reflection, naming a class, plus a size defaulting to -100
 * and canEmpty defaulting to true.
 */
package com.dalnebex.answeronline.android.utils.jsonutils.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ItemType {
    Class<?> value();
    int size() default -100;
    boolean canEmpty() default true;
}
