package com.novell.application.install.util;

import com.novell.service.session.Session;
import com.novell.service.session.SessionAttr;
import com.novell.service.session.SessionAttrs;
import com.novell.service.session.SessionEnumerator;
import com.novell.service.session.SessionEnv;
import com.novell.service.session.SessionException;
import com.novell.service.session.SessionManagerFactory;

/**
 * Static helpers shared by the installer's classes.
 */
public class Util
{
  /** 1 when the program runs on the server itself, else 2 (a workstation). */
  public static int getOStype()
  {
    // The empty default keeps toLowerCase off a null os.name. Any name that contains "netware", in
    // any case, counts as the server.
    return System.getProperty("os.name", "").toLowerCase().indexOf("netware") >= 0 ? 1 : 2;
  }

  /**
   * Gives the same result as getOStype.
   */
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
    // The stack goes to the same stream as the message line, so the two stay together in the
    // output.
    t.printStackTrace(System.out);
  }

  /** Shows msg in a message box with an OK button and waits until it is closed; a silent run logs it. */
  public static void displayMessageBox(String msg)
  {
    // A silent run has no one to close the box, so the text goes to the log file and the method
    // returns at once.
    if (new ToolKit().isSilentInstall())
    {
      new ToolKit().getLogFile().writeLogFile(Util.class, InstallLog.LOG_FILE, 3, msg);
      return;
    }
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
    // p[0] must be Trees and p[1] the tree name. A shorter path names no tree.
    if (p.length < 2 || !p[0].equalsIgnoreCase("Trees"))
      return null;
    try
    {
      javax.naming.directory.DirContext tree = NSIFileLocationImpl.tree(p[1]);
      // Tries one more part each turn, starting at the first name under the tree, so the volume
      // object nearest the tree wins. The parts after it form the path on the volume. For example,
      // Trees/T/C/VOL/a/b finds VOL at i = 3 and gives Servers/<host>/FileSystem/<resource>/a/b.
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
      // A directory error gives null, the same as a path with no volume.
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
    // A local path, neither Trees nor Servers, is returned unchanged.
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

  /** Waits ms milliseconds. */
  public static void delay(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      // Sets the interrupt flag again so callers can still see it. The wait then ends early.
      Thread.currentThread().interrupt();
    }
  }

  /** Writes the exception with its stack to the program's output. */
  public static void dumpException(Throwable t)
  {
    mlog("Exception", t);
  }

  /** Passwords may hold extended characters when the response file says [NWI:NDS] Extended Character Passwords=TRUE. */
  public static boolean useExtCharPasswords()
  {
    ResponseFile rf = new ToolKit().getResponseFile();
    // A missing response file or key counts as false.
    return rf != null && "TRUE".equalsIgnoreCase(rf.getString("NWI:NDS", "Extended Character Passwords"));
  }

  /** True in an upgrade run, where the login kept for the server's restart stands for the admin. */
  public static boolean validateScenario()
  {
    return "Upgrade".equalsIgnoreCase(new ToolKit().getInstallationMode());
  }

  /**
   * After a server restart: closes this machine's connections (server sessions) to servers, so that
   * the next use opens them anew; the logins stay.
   */
  public static void runWindowsProgramToCleanUpOldConnections()
  {
    try
    {
      SessionEnv env = new SessionEnv();
      env.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
      SessionAttrs attrs = new SessionAttrs();
      attrs.add(new SessionAttr("SESSION_TYPE", "SERVER"));
      SessionEnumerator e = SessionManagerFactory.getSessionManager(env).search(attrs);
      while (e.hasMoreElements())
        ((Session) e.next()).close();
    }
    catch (SessionException e)
    {
      mlog("Util.runWindowsProgramToCleanUpOldConnections", e);
    }
  }

  /** Adds the exception's text and stack trace to the file fileName. */
  public static void printToFile(Exception e, String fileName)
  {
    try
    {
      // Opened to append, so each call adds to the end of the file.
      java.io.PrintStream out = new java.io.PrintStream(new java.io.FileOutputStream(fileName, true));
      e.printStackTrace(out);
      out.close();
    }
    catch (java.io.IOException x)
    {
      mlog("Util.printToFile: cannot write " + fileName, x);
    }
  }

  /**
   * True when a copy from src to dst may use the server-to-server fast copy: useSpeedCopy is set,
   * no fast copy of this run has failed (CpData DoFastCopy is not "0"), the source is on a server
   * (a tree path counts by its volume's server) and the destination is too.
   */
  public static boolean evaluateSpeedCopy(boolean useSpeedCopy, FileLocation src, FileLocation dst)
  {
    return evaluateSpeedCopy(useSpeedCopy, src, dst, false, false);
  }

  /** As above, where remoteSrc and remoteDst say that a side is on a server's DOS partition. */
  public static boolean evaluateSpeedCopy(boolean useSpeedCopy, FileLocation src, FileLocation dst, boolean remoteSrc,
                                          boolean remoteDst)
  {
    // "0" in DoFastCopy turns the fast copy off for the rest of the run. This is checked before
    // the source path is built, because building it may query the directory.
    if (!useSpeedCopy || "0".equals(CpData.getData("DoFastCopy")) || src == null || dst == null)
      return false;
    // A remote source skips the conversion and counts as on a server.
    FileLocation source = remoteSrc ? null : buildNJCLServerToServerSourcePath(src);
    // && binds tighter than ||. The source side holds when remoteSrc is set, or when the converted
    // source has a server name.
    return (remoteSrc || source != null && source.getServerName() != null) && (remoteDst || dst.getServerName() != null);
  }
}
