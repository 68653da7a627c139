/*
 * Returns the one shared NOPLogger.NOP_LOGGER instance for every request and ignores the name
 * passed in.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j.helpers;

import com.lanbebex.invitesrewards.libs.org.slf4j.ILoggerFactory;
import com.lanbebex.invitesrewards.libs.org.slf4j.Logger;

public class NOPLoggerFactory implements ILoggerFactory {

  @Override
  public Logger getLogger(String name) {
    return NOPLogger.NOP_LOGGER;
  }
}
