package com.novell.application.install.util;

/**
 * Static helpers shared by the installer's classes.
 */
public class Util
{
  /** 1 when the program runs on the server itself, else 2 (a workstation). */
  public static int getOStype()
  {
    return System.getProperty("os.name", "").toLowerCase().indexOf("netware") >= 0 ? 1 : 2;
  }

  public static int getOSType()
  {
    return getOStype();
  }

  /** Writes a trace line to the program's output. */
  public static void mlog(String msg)
  {
    System.out.println(msg);
  }

  public static void mlog(String msg, Throwable t)
  {
    System.out.println(msg + ": " + t);
    t.printStackTrace(System.out);
  }

  /** Shows msg in a message box with an OK button and waits until it is closed. */
  public static void displayMessageBox(String msg)
  {
    new MessageBox(new ToolKit().getMsgFile().getMessage("Util.MessageBoxTitle"), msg,
                   MessageBox.BUTTONS_OK, MessageBox.ICON_INFORMATION);
  }

  public static String getFileSeparator()
  {
    return java.io.File.separator;
  }

  /**
   * A [netware://]Trees/<tree>/<context>/<volume object>/<path> path as the path of the server that
   * holds the volume: [netware://]Servers/<server>/FileSystem/<volume>/<path>; null when no volume
   * object is on the path.
   */
  public static String convertPathFromTreesToServers(String path)
  {
    String[] p = NSIFileLocationImpl.parts(path);
    if (p.length < 2 || !p[0].equalsIgnoreCase("Trees"))
      return null;
    try
    {
      javax.naming.directory.DirContext tree = NSIFileLocationImpl.tree(p[1]);
      for (int i = 2; i < p.length; i++)
      {
        String name = NSIFileLocationImpl.treeName(java.util.Arrays.copyOf(p, i + 1), 2, null);
        javax.naming.directory.Attributes a = tree.getAttributes(name, null);
        if (a.get("Object Class") != null && "Volume".equals(a.get("Object Class").get()))
        {
          StringBuffer b = new StringBuffer(path.regionMatches(true, 0, "netware:", 0, 8) ? "netware://" : "")
            .append("Servers/").append(a.get("Host Server").get().toString().split("\\.")[0])
            .append("/FileSystem/").append(a.get("Host Resource Name").get());
          for (int j = i + 1; j < p.length; j++)
            b.append('/').append(p[j]);
          return b.toString();
        }
      }
    }
    catch (javax.naming.NamingException e)
    {
      mlog("Util.convertPathFromTreesToServers: " + path, e);
    }
    return null;
  }

  /**
   * The source location as the servers name it to each other for a server-to-server copy:
   * netware://Servers/<server>/FileSystem/<volume>/<path>, a tree path turned into its server's.
   */
  public static FileLocation buildNJCLServerToServerSourcePath(FileLocation loc)
  {
    String path = loc.getPath();
    String[] p = NSIFileLocationImpl.parts(path);
    if (p.length > 0 && p[0].equalsIgnoreCase("Trees"))
      path = convertPathFromTreesToServers(path);
    else if (p.length > 0 && p[0].equalsIgnoreCase("Servers"))
      path = loc.getImplPath();
    else
      return loc;
    if (path == null)
      return null;
    return new FileLocation("netware://" + path.replaceFirst("^(?i)netware://", ""));
  }
}
