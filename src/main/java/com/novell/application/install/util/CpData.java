package com.novell.application.install.util;

import java.util.Hashtable;

/**
 * The run's shared data: text values by key, kept for the whole run. The UTF8 calls keep the same
 * text, as Java strings hold any characters.
 */
public class CpData
{
  /**
   * Static, so every caller shares one table for the whole run; Hashtable synchronizes each single
   * call.
   */
  private static Hashtable data = new Hashtable();

  /** The value of key, or null when none was set. */
  public static String getData(String key)
  {
    return (String) data.get(key);
  }

  /** Sets key to value; a null value removes the key. */
  public static void setData(String key, String value)
  {
    // Hashtable takes no null value, so a null value removes the key instead.
    if (value == null)
      data.remove(key);
    else
      data.put(key, value);
  }

  public static String getDataUTF8(String key)
  {
    return getData(key);
  }

  public static void setDataUTF8(String key, String value)
  {
    setData(key, value);
  }

  public static void delete(String key)
  {
    data.remove(key);
  }
}
