/*
 * Stand-in: not the vendor's code. The setting of the stand-in for the server, its directory tree
 * and the client library: the system property netware.standin names a properties file that
 * describes the tree (containers, users with password, context and rights), the servers (context,
 * tree, address, volume folders, DOS folder, console log, restart delay). Nothing leaves this machine.
 */
package com.novell.service.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StandIn
{
  private static Properties props;
  private static String loadedFrom;

  /** The properties of the file that netware.standin names (empty when unset), read again when it changes. */
  public static synchronized Properties settings()
  {
    String name = System.getProperty("netware.standin");
    if (props == null || (name != null && !name.equals(loadedFrom)))
    {
      Properties p = new Properties();
      if (name != null)
      {
        try (InputStream in = new FileInputStream(name)) { p.load(in); }
        catch (IOException e) { throw new IllegalStateException("netware.standin: cannot read " + name, e); }
      }
      props = p;
      loadedFrom = name;
    }
    return props;
  }

  public static String get(String key)
  {
    return settings().getProperty(key);
  }

  public static String get(String key, String def)
  {
    return settings().getProperty(key, def);
  }

  /** A comma-separated value as a list of trimmed, non-empty items. */
  public static List<String> list(String key)
  {
    List<String> out = new ArrayList<String>();
    String v = get(key);
    if (v != null)
      for (String s : v.split(","))
        if (s.trim().length() > 0) out.add(s.trim());
    return out;
  }

  /** The server of that name as the setting spells it (names are case-insensitive), or null. */
  public static String server(String name)
  {
    if (name == null) return null;
    for (String s : list("servers"))
      if (s.equalsIgnoreCase(name)) return s;
    return null;
  }

  /** The folder that stands for a server's volume, or null when the server or volume is unknown. */
  public static File volume(String server, String volume)
  {
    String s = server(server);
    if (s == null || volume == null) return null;
    for (String key : settings().stringPropertyNames())
      if (key.equalsIgnoreCase("server." + s + ".volume." + volume))
        return new File(get(key));
    return null;
  }

  /** The folder that stands for a server's DOS partition, or null. */
  public static File dos(String server)
  {
    String s = server(server);
    return s == null || get("server." + s + ".dos") == null ? null : new File(get("server." + s + ".dos"));
  }
}
