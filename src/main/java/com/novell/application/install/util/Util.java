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
}
