/*
 * Wraps a java.util.Locale for the installer; getDefault makes one shared instance from the JVM
 * default on its first call.
 */
package com.novell.application.install.util;

import java.util.Locale;

/**
 * The locale the installer shows its messages in.
 */
public class InstallLocale
{
  private static InstallLocale defaultLocale;
  private Locale locale;

  public InstallLocale(Locale locale)
  {
    this.locale = locale;
  }

  public static synchronized InstallLocale getDefault()
  {
    // Later calls get the same instance.
    if (defaultLocale == null)
      defaultLocale = new InstallLocale(Locale.getDefault());
    return defaultLocale;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public String toString()
  {
    return locale.toString();
  }
}
