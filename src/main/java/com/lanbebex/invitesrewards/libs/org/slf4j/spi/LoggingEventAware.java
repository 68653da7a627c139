/*
 * Lets an implementer accept a whole LoggingEvent in a single log call.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j.spi;

import com.lanbebex.invitesrewards.libs.org.slf4j.event.LoggingEvent;

public interface LoggingEventAware {
  void log(LoggingEvent event);
}
