package com.novell.application.install.util;

import com.novell.application.install.Driver;
import com.novell.application.install.InstallLocationProxy;
import com.novell.application.install.InstallNode;
import com.novell.application.install.InstallStatus;
import com.novell.application.install.RemoveModule;

import java.awt.Font;
import java.util.Enumeration;
import javax.swing.JFrame;

/**
 * Access to the run's shared state: one state for the run, so every ToolKit sees the same values.
 */
public class ToolKit
{
  /**
   * All state is static, so every ToolKit, whether the default one or made with new, reads the
   * same values.
   */
  private static ToolKit defaultToolKit;
  private static ResponseFile responseFile;
  /**
   * Logging goes to standard output until setLogFile replaces the log.
   */
  private static InstallLog logFile = new InstallLog(System.out);
  private static PropertiesMsgFile msgFile;
  private static Font font = new Font("Dialog", Font.PLAIN, 12);
  private static InstallStatus status;

  public static synchronized ToolKit getDefaultToolKit()
  {
    // Synchronized so that two callers arriving first get the same instance.
    if (defaultToolKit == null)
      defaultToolKit = new ToolKit();
    return defaultToolKit;
  }

  public ResponseFile getResponseFile()
  {
    return responseFile;
  }

  public static void setResponseFile(ResponseFile rf)
  {
    responseFile = rf;
  }

  /** The response file's [Initialization] InstallationMode, or null without one. */
  public String getInstallationMode()
  {
    return responseFile == null ? null : responseFile.getString("Initialization", "InstallationMode");
  }

  /**
   * The server the install works on: this host when the program runs on the server, else the server
   * of the product's first destination: the root's, else the first of the nodes below it in order
   * (null when there is none).
   */
  public String getServerName()
  {
    if (Util.getOStype() == 1)
      return new NINativeRoutines().getHostName();
    InstallNode root = Driver.getInstance().getRootProductNode();
    // The search is depth first, taking a node before its children. If the root and its first
    // child have no destination but that child's child does, the grandchild's is used.
    InstallLocationProxy location = root == null ? null : firstDestination(root);
    return location == null ? null : location.getServerName();
  }

  public synchronized PropertiesMsgFile getMsgFile()
  {
    // Created on first use; synchronized so that a single message file is shared.
    if (msgFile == null)
      msgFile = new PropertiesMsgFile();
    return msgFile;
  }

  public InstallLog getLogFile()
  {
    return logFile;
  }

  public static void setLogFile(InstallLog log)
  {
    logFile = log;
  }

  /** The process environment's value of name, or null. */
  public String getEnvironmentParam(String name)
  {
    return System.getenv(name);
  }

  /** The installer's dialog font. */
  public Font getFont()
  {
    return font;
  }

  /** The run's status window, or null while there is none. */
  public InstallStatus getStatus()
  {
    return status;
  }

  public static void setStatus(InstallStatus installStatus)
  {
    status = installStatus;
  }

  /** The installer's window when it is showing, to own the dialogs; else null. */
  public JFrame getCurrentFrame()
  {
    JFrame frame = Driver.getInstance().getDriverUI();
    // When the window is not showing, dialogs get no owner.
    return frame.isShowing() ? frame : null;
  }

  /** The response file's [Initialization] value of key, or null. */
  private String getInitialization(String key)
  {
    return responseFile == null ? null : responseFile.getString("Initialization", key);
  }

  /** A run that asks nothing: a silent RemoveModule run, or [Initialization] Silent=TRUE. */
  public boolean isSilentInstall()
  {
    // Only "TRUE", in any case, makes a run silent; "yes" and "1" do not.
    return RemoveModule.isSilentUninstall || "TRUE".equalsIgnoreCase(getInitialization("Silent"));
  }

  /** How the installer was started ([Initialization] StartType; 3 by the server's setup), 0 when not given. */
  public int getStartType()
  {
    return number(getInitialization("StartType"));
  }

  /** The install's mode as a number ([Initialization] InstallMode), 0 when not given. */
  public int getInstallMode()
  {
    return number(getInitialization("InstallMode"));
  }

  private static int number(String value)
  {
    try
    {
      // A missing or non-numeric value gives 0; " 3 " gives 3.
      return value == null ? 0 : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /** The folder the install's log is written in: the folder the installer runs in. */
  public FileLocation getLogLocation()
  {
    // user.dir is the working directory the JVM was started in.
    return new FileLocation(System.getProperty("user.dir"));
  }

  /** The license agreement's file name, as the message file gives it. */
  public String getLicenseAgreeFile()
  {
    return getMsgFile().getMessage("ProductLicenseAgreement.FileName");
  }

  /** The license agreement screen's help file, as the message file gives it. */
  public String getLicAgreeScreenHelp()
  {
    return getMsgFile().getMessage("ProductLicenseAgreement.HelpFile");
  }

  /** The license agreement screen's title, as the message file gives it. */
  public String getLicAgreeScreenTitle()
  {
    return getMsgFile().getMessage("ProductLicenseAgreement.Title");
  }

  /**
   * The folder the install reads the product from: the product's first source location, else the
   * installation media the user gave (CpData SrcPath); null when there is neither.
   */
  public String getSourcePath()
  {
    InstallNode root = Driver.getInstance().getRootProductNode();
    // Only the root's first source is asked. Destinations, by contrast, are searched through the
    // nodes below.
    InstallLocationProxy location = root == null ? null : root.getSourceLocation(0);
    return location == null ? CpData.getData("SrcPath") : location.getFileLocation().getPath();
  }

  private static InstallLocationProxy firstDestination(InstallNode node)
  {
    InstallLocationProxy location = node.getDestinationLocation(0);
    // The loop stops at the first child subtree that yields a destination.
    for (Enumeration e = node.children(); location == null && e.hasMoreElements(); )
      location = firstDestination((InstallNode) e.nextElement());
    return location;
  }
}
