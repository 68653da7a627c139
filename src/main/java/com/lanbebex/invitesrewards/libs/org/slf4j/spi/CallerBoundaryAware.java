/*
 * Lets an implementer be given the class name fqcn as its caller boundary.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j.spi;

public interface CallerBoundaryAware {

  void setCallerBoundary(String fqcn);
}
