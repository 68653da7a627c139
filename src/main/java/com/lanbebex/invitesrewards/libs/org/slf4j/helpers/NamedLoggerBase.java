/*
 * Holds a logger's name for subclasses. On deserialization, readResolve replaces the object just
 * read with whatever LoggerFactory returns for that name.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j.helpers;

import com.lanbebex.invitesrewards.libs.org.slf4j.Logger;
import com.lanbebex.invitesrewards.libs.org.slf4j.LoggerFactory;

import java.io.ObjectStreamException;
import java.io.Serializable;

abstract class NamedLoggerBase implements Logger, Serializable {

  private static final long serialVersionUID = 7535258609338176893L;

  protected String name;

  public String getName() {
    return name;
  }

  protected Object readResolve() throws ObjectStreamException {
    return LoggerFactory.getLogger(getName());
  }
}
