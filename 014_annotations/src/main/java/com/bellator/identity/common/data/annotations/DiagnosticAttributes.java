/*
 * Runtime-retained method annotation holding one required name string, readable through reflection
 * on the annotated method.
 */
package com.bellator.identity.common.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DiagnosticAttributes
{
   String name();
}
