/*
 * Stand-in: not the vendor's code. Stands in for the client library's failure with a completion
 * code, e.g. a login refused with 0x89DE (wrong password).
 */
package com.novell.service.jncp;

import com.novell.java.lang.HasRootCause;

public class NSIException extends RuntimeException implements HasRootCause
{
  private final int ccode;

  public NSIException(String message, int ccode)
  {
    super(message);
    this.ccode = ccode;
  }

  public int getCCode()
  {
    return ccode;
  }

  /** The innermost cause, or this exception when it has none. */
  public Throwable getRootCause()
  {
    Throwable t = this;
    while (t.getCause() != null)
      t = t.getCause();
    return t;
  }
}
