package com.novell.application.install.util;

/**
 * Thrown when an install step cannot go on; the message says why.
 */
public class InstallException extends Exception
{
  /**
   * No message; getMessage returns null.
   */
  public InstallException()
  {
    super();
  }

  public InstallException(String message)
  {
    super(message);
  }
}
