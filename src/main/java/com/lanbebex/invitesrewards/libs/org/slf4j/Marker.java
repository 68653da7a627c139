/*
 * Declares a named, serializable marker that can hold references to other markers. It can iterate
 * over those references and be tested for containing another marker or a name.
 */
package com.lanbebex.invitesrewards.libs.org.slf4j;

import java.io.Serializable;
import java.util.Iterator;

public interface Marker extends Serializable {

  public final static String ANY_MARKER = "*";

  public final static String ANY_NON_NULL_MARKER = "+";

  public String getName();

  public void add(Marker reference);

  public boolean remove(Marker reference);

  @Deprecated
  public boolean hasChildren();

  public boolean hasReferences();

  public Iterator<Marker> iterator();

  public boolean contains(Marker other);

  public boolean contains(String name);

  public boolean equals(Object o);

  public int hashCode();
}
