package com.bellator.identity.common.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate enum values with this annotation in order to store an integer in the 
 * database that represents that enum value.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EnumIntegerId 
{
	/**
	 * Keep ids unique within one enum, because forDatabaseId returns the first matching field it
	 * meets.
	 */
	int id();
}
