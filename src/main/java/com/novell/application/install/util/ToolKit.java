package com.novell.application.install.util;

/**
 * Access to the run's shared state: one state for the run, so every ToolKit sees the same values.
 */
public class ToolKit
{
  private static ToolKit defaultToolKit;
  private static ResponseFile responseFile;
  private static InstallLog logFile = new InstallLog(System.out);
  private static PropertiesMsgFile msgFile;

  public static synchronized ToolKit getDefaultToolKit()
  {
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

  public synchronized PropertiesMsgFile getMsgFile()
  {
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
}
