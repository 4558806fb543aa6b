/*
 * Stand-in for the persistence library com.jawara.id.persistence, which no registry serves:
 * only what this project calls, written from its callers.
 */
package com.jawara.id.persistence.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the table that a class maps.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

	String value();

}
