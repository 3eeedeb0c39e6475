/*
 * Stand-in: not the vendor's code. Stands in for the client library's enumeration of sessions.
 */
package com.novell.service.session;

public interface SessionEnumerator
{
  boolean hasMoreElements();

  Object nextElement();

  Object next();
}
