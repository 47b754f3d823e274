/*
 * Runtime-retained method annotation carrying a command string and a type string, readable by
 * reflection.
 */
package com.bellator.identity.common.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConsoleCommand
{
   String writeCommand();
   String type();
   /**
    * Left unset, this element reads as false.
    */
   public boolean ignoreOnCloud() default false;
}
