/*
 * Exposes a bound logger factory along with a string naming that factory's class.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j.spi;

import com.lanbebex.invitesrewards.libs.org.slf4j.ILoggerFactory;

public interface LoggerFactoryBinder {

  public ILoggerFactory getLoggerFactory();

  public String getLoggerFactoryClassStr();
}
