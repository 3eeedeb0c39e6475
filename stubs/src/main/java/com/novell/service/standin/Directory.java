/*
 * Stand-in: not the vendor's code. Stands in for the directory tree: its containers, users and
 * servers as the setting (see StandIn) gives them; containers created or deleted while the program
 * runs are kept in memory. The setting's keys (an example: stubs/example/standin.properties):
 *   tree=<tree name>
 *   containers=<comma list of container names>
 *   users=<comma list of user names (the leaf name)>
 *   user.<U>.context=<container of the user>        user.<U>.password=<password, default empty>
 *   user.<U>.rights.<object name or [Root]>=<rights, e.g. supervisor, or browse,create>
 *   servers=<comma list of server names>
 *   server.<S>.context=<container of the server>    server.<S>.tree=<tree, default the tree above>
 *   server.<S>.address=<IPv4 address, e.g. 127.0.0.1>
 *   server.<S>.volume.<volume>=<folder>              server.<S>.dos=<folder of its DOS partition>
 *   server.<S>.console=<file of its console log>     server.<S>.restartDelay=<ms until a restart is up>
 * Folders and files are relative to the folder the program starts in. Object names are dotted,
 * leaf first, typeless ("Admin.Sales.Acme", the form the installer uses) or typeful
 * ("CN=Admin.OU=Sales.O=Acme"), with or without a leading dot, matched without regard to case.
 * A user's rights to an object are those given for it or else for the nearest container above.
 */
package com.novell.service.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Directory
{
  private static Map<String, String[]> objects;
  private static Properties loadedFrom;

  /** The typeless dotted form of a name, without outer dots; "[Root]" is "". */
  public static String norm(String name)
  {
    StringBuilder b = new StringBuilder();
    if (name != null && !name.trim().equalsIgnoreCase("[Root]"))
      for (String p : name.trim().split("\\."))
        if (p.trim().length() > 0)
          b.append(b.length() > 0 ? "." : "").append(p.substring(p.indexOf('=') + 1).trim());
    return b.toString();
  }

  public static String key(String name)
  {
    return norm(name).toLowerCase();
  }

  /** The container a name is in ("" for the tree's root). */
  public static String parent(String name)
  {
    String n = norm(name);
    return n.indexOf('.') < 0 ? "" : n.substring(n.indexOf('.') + 1);
  }

  public static String tree()
  {
    return StandIn.get("tree");
  }

  public static String treeOf(String server)
  {
    return StandIn.get("server." + server + ".tree", tree());
  }

  /** The tree of that name as the setting spells it, or null. */
  public static String treeNamed(String name)
  {
    if (tree() != null && tree().equalsIgnoreCase(name))
      return tree();
    for (String s : StandIn.list("servers"))
      if (treeOf(s) != null && treeOf(s).equalsIgnoreCase(name))
        return treeOf(s);
    return null;
  }

  public static String serverDn(String server)
  {
    return norm(server + "." + StandIn.get("server." + server + ".context", ""));
  }

  public static String userDn(String user)
  {
    return norm(user + "." + StandIn.get("user." + user + ".context", ""));
  }

  public static String password(String user)
  {
    return StandIn.get("user." + user + ".password", "");
  }

  /** The setting's user of that full name in that tree, or null. */
  public static String user(String tree, String name)
  {
    if (tree != null && tree.equalsIgnoreCase(tree()))
      for (String u : StandIn.list("users"))
        if (key(userDn(u)).equals(key(name)))
          return u;
    return null;
  }

  /** The setting's user of that leaf name in the server's context (its bindery), or null. */
  public static String binderyUser(String server, String name)
  {
    for (String u : StandIn.list("users"))
      if (u.equalsIgnoreCase(norm(name)) && key(StandIn.get("user." + u + ".context")).equals(key(StandIn.get("server." + server + ".context"))))
        return u;
    return null;
  }

  /** The user's effective rights to the object: given for it or for the nearest container above. */
  public static String rights(String user, String name)
  {
    String prefix = "user." + user + ".rights.";
    for (String n = norm(name); ; n = parent(n))
    {
      for (String k : StandIn.settings().stringPropertyNames())
        if (k.regionMatches(true, 0, prefix, 0, prefix.length()) && key(k.substring(prefix.length())).equals(n.toLowerCase()))
          return StandIn.get(k);
      if (n.isEmpty())
        return "";
    }
  }

  public static String containerClass(String name)
  {
    return norm(name).indexOf('.') < 0 ? "Organization" : "Organizational Unit";
  }

  /**
   * The tree's objects: key(name) to {name, object class[, host server, volume]}; read again when
   * the setting changes.
   */
  public static synchronized Map<String, String[]> objects()
  {
    if (objects == null || loadedFrom != StandIn.settings())
    {
      loadedFrom = StandIn.settings();
      objects = new LinkedHashMap<String, String[]>();
      for (String c : StandIn.list("containers"))
        for (String n = norm(c); n.length() > 0; n = parent(n))
          objects.putIfAbsent(key(n), new String[] {n, containerClass(n)});
      for (String u : StandIn.list("users"))
        objects.putIfAbsent(key(userDn(u)), new String[] {userDn(u), "User"});
      for (String s : StandIn.list("servers"))
        if (tree() != null && tree().equalsIgnoreCase(treeOf(s)))
        {
          objects.putIfAbsent(key(serverDn(s)), new String[] {serverDn(s), "NCP Server"});
          // Each volume as the object <server>_<volume> beside its server, naming its host.
          String prefix = "server." + s + ".volume.";
          for (String k : StandIn.settings().stringPropertyNames())
            if (k.regionMatches(true, 0, prefix, 0, prefix.length()))
            {
              String v = k.substring(prefix.length()), dn = norm(s + "_" + v + "." + parent(serverDn(s)));
              objects.putIfAbsent(key(dn), new String[] {dn, "Volume", serverDn(s), v});
            }
        }
    }
    return objects;
  }
}
