/*
 * Stand-in: not the vendor's code. Stands in for the client library's set of session attributes.
 */
package com.novell.service.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionAttrs
{
  private final List<SessionAttr> attrs = new ArrayList<SessionAttr>();

  public void add(SessionAttr attr)
  {
    attrs.add(attr);
  }

  public SessionAttrEnumerator getAttributes()
  {
    final Iterator<SessionAttr> it = attrs.iterator();
    return new SessionAttrEnumerator()
    {
      public boolean hasMoreElements() { return it.hasNext(); }
      public Object nextElement() { return it.next(); }
    };
  }

  /** The value of the attribute of that id, or null. */
  public Object getValue(String id)
  {
    for (SessionAttr a : attrs)
      if (a.getId().equalsIgnoreCase(id))
        return a.getValue();
    return null;
  }
}
