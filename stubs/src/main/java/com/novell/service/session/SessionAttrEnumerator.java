/*
 * Stand-in: not the vendor's code. Stands in for the client library's enumeration of session
 * attributes.
 */
package com.novell.service.session;

public interface SessionAttrEnumerator
{
  boolean hasMoreElements();

  Object nextElement();
}
