/*
 * Stand-in: not the vendor's code. Stands in for the client library's session failure, e.g. a
 * domain that cannot be reached.
 */
package com.novell.service.session;

public class SessionException extends Exception
{
  public SessionException(String message)
  {
    super(message);
  }
}
