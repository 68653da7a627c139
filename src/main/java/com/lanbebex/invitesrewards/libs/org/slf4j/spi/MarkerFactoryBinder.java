/*
 * Exposes a bound marker factory along with a string naming that factory's class.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j.spi;

import com.lanbebex.invitesrewards.libs.org.slf4j.IMarkerFactory;

public interface MarkerFactoryBinder {

  public IMarkerFactory getMarkerFactory();

  public String getMarkerFactoryClassStr();
}
