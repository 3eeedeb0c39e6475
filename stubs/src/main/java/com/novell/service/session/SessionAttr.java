/*
 * Stand-in: not the vendor's code. Stands in for the client library's session attribute.
 */
package com.novell.service.session;

public class SessionAttr
{
  private final String id;
  private final Object value;

  public SessionAttr(String id, Object value)
  {
    this.id = id;
    this.value = value;
  }

  public String getId()
  {
    return id;
  }

  public Object getValue()
  {
    return value;
  }

  public String toString()
  {
    return id + "=" + value;
  }
}
