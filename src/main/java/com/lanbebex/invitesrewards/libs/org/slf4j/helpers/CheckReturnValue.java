/*
 * Marks a method whose result the caller is meant to use; it is kept at runtime and shown in
 * generated docs.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j.helpers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckReturnValue {}
