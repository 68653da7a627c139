/*
 * Declares the lookup that returns a Logger for a given name.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j;

public interface ILoggerFactory {

  public Logger getLogger(String name);
}
