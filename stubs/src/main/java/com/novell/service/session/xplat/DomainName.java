/*
 * Stand-in: not the vendor's code. Stands in for the client library's domain name helper.
 */
package com.novell.service.session.xplat;

public class DomainName
{
  /** The name without the leading or trailing dots of its rooted forms (".TREE", "TREE."). */
  public static String strip(String name)
  {
    return name == null ? null : name.replaceAll("^\\.+|\\.+$", "");
  }
}
