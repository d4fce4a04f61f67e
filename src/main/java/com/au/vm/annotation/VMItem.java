/*
 * Annotation kept at run time on methods, fields or types, carrying a name and an IBindingSupport
 * class that reflection can read.
 */
package com.au.vm.annotation;

import com.au.vm.IBindingSupport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface VMItem {
    String name();
    Class<? extends IBindingSupport> propClass();
}
