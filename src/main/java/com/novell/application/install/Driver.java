package com.novell.application.install;

import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.InstallLog;
import com.novell.application.install.util.ResponseFile;
import com.novell.application.install.util.RetryPrompter;
import com.novell.application.install.util.ToolKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import javax.swing.JFrame;

/**
 * The installer's start: reads its arguments and the response file, then runs the product.
 * Arguments: /TEMPLATE=<response file>, /OUTPUT_TO_FILE (log to the file install.log).
 */
public class Driver
{
  public static final String LOG_FILE_NAME = "install.log";
  public static InstallLog log = new ToolKit().getLogFile();
  private static Driver instance;
  private static RetryPrompter retryPrompter = new RetryPrompter();

  private String template;
  private boolean outputToFile;
  private InstallNode rootProductNode;
  private JFrame driverUI;

  public Driver(String[] args) throws InstallException
  {
    instance = this;
    for (int i = 0; args != null && i < args.length; i++)
    {
      if (args[i] == null)
        continue;
      if (args[i].regionMatches(true, 0, "/TEMPLATE=", 0, 10))
        template = args[i].substring(10);
      else if (args[i].equalsIgnoreCase("/OUTPUT_TO_FILE"))
        outputToFile = true;
      else
        throw new InstallException("Unknown argument: " + args[i]);
    }
    if (outputToFile)
    {
      try
      {
        log = new InstallLog(new PrintStream(new FileOutputStream(LOG_FILE_NAME, true), true));
      }
      catch (IOException e)
      {
        throw new InstallException("Cannot open the log file " + LOG_FILE_NAME + ": " + e.getMessage());
      }
      ToolKit.setLogFile(log);
    }
    if (template != null)
    {
      ResponseFile rf = new ResponseFile(template);
      try
      {
        rf.initialize(false, true);
      }
      catch (IOException e)
      {
        throw new InstallException(e.getMessage());
      }
      ToolKit.setResponseFile(rf);
      String productFile = rf.getString("Initialization", "ProductFile");
      if (productFile != null)
        rootProductNode = readProduct(productFile);
    }
    log.writeLogFile(this, InstallLog.LOG_FILE, 1, "Started: response file " + template
                     + ", installation mode " + getInstallationMode());
  }

  /** The running Driver; one without arguments is made when none was started. */
  public static synchronized Driver getInstance()
  {
    if (instance == null)
    {
      try
      {
        new Driver(new String[0]);
      }
      catch (InstallException e)
      {
        throw new IllegalStateException(e.getMessage());
      }
    }
    return instance;
  }

  /** Reads a product file: the Java serialization of the product's root node. */
  private static InstallNode readProduct(String fileName) throws InstallException
  {
    try
    {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
      try
      {
        return (InstallNode) in.readObject();
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException | ClassNotFoundException | ClassCastException e)
    {
      throw new InstallException("Cannot read the product file " + fileName + ": " + e);
    }
  }

  /** The root of the product that the response file names, or null when it names none. */
  public InstallNode getRootProductNode()
  {
    return rootProductNode;
  }

  /** The installer's window, the owner of its dialogs. */
  public synchronized JFrame getDriverUI()
  {
    if (driverUI == null)
      driverUI = new JFrame();
    return driverUI;
  }

  public String getInstallationMode()
  {
    return new ToolKit().getInstallationMode();
  }

  public static void main(String[] args)
  {
    try
    {
      new Driver(args);
    }
    catch (InstallException e)
    {
      log.writeLogFile(Driver.class, InstallLog.LOG_FILE, 4, e.getMessage());
      System.exit(1);
    }
  }

  /** The run's prompter that asks whether to retry, skip or cancel a failed copy. */
  public static RetryPrompter getRetryPrompter()
  {
    return retryPrompter;
  }

  /**
   * The full name of one of the installer's own files (the server agent's modules), which are in the
   * folder bin beside the installer's code (its jar or classes folder); null when it is not there.
   */
  public String findBinFile(String fileName)
  {
    try
    {
      File code = new File(Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      File file = new File(new File(code.getParentFile(), "bin"), fileName);
      return file.isFile() ? file.getPath() : null;
    }
    catch (java.net.URISyntaxException e)
    {
      return null;
    }
  }
}
