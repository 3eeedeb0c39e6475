package com.novell.application.install.util;

/**
 * Decides whether a place that the user browsed to is acceptable for a location.
 */
public interface Qualifier
{
  /**
   * True when contextPath, reached through browser, suits the location.
   */
  boolean qualify(Browsable browser, String contextPath) throws InstallException;

  /** Says what the qualifier asks of a place, for the user. */
  String getQualifierDescription(String contextPath);
}
