package com.novell.application.install;

import com.novell.application.install.util.AuthenticationSession;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.InstallLog;
import com.novell.application.install.util.LoginPrompter;
import com.novell.application.install.util.ResponseFile;
import com.novell.application.install.util.RetryPrompter;
import com.novell.application.install.util.ToolKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import javax.swing.JFrame;

/**
 * The installer's start: reads its arguments and the response file, then runs the product.
 * Arguments: /TEMPLATE=<response file>, /OUTPUT_TO_FILE (log to the file install.log).
 */
public class Driver
{
  public static final String LOG_FILE_NAME = "install.log";
  /**
   * Replaced by the file log when /OUTPUT_TO_FILE is given.
   */
  public static InstallLog log = new ToolKit().getLogFile();
  private static Driver instance;
  /**
   * One prompter serves the whole run.
   */
  private static RetryPrompter retryPrompter = new RetryPrompter();

  private String template;
  private boolean outputToFile;
  private InstallNode rootProductNode;
  private JFrame driverUI;
  private InstallStatus status;
  private int failures;

  /** Starts the run of the arguments; its failure is logged here, whichever start made the Driver. */
  public Driver(String[] args) throws InstallException
  {
    try
    {
      start(args);
    }
    catch (InstallException e)
    {
      // Logged here so a failed start from main or getInstance is recorded before it is thrown on.
      log.writeLogFile(this, InstallLog.LOG_FILE, 4, e.getMessage());
      throw e;
    }
  }

  private void start(String[] args) throws InstallException
  {
    // Set first, so a getInstance call during the start gets this Driver rather than making
    // another.
    instance = this;
    for (int i = 0; args != null && i < args.length; i++)
    {
      if (args[i] == null)
        continue;
      // A case-insensitive prefix; the file name is what follows its 10 characters, e.g.
      // "/template=resp.ini" gives "resp.ini".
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
        // The log file is appended to and flushed on each line.
        log = new InstallLog(new PrintStream(new FileOutputStream(LOG_FILE_NAME, true), true));
      }
      catch (IOException e)
      {
        throw new InstallException("Cannot open the log file " + LOG_FILE_NAME + ": " + e.getMessage());
      }
      // The tool kit is given the same log, so its entries go to the file too.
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
      // Without ProductFile there is no root node. install then fails, while uninstall reads the
      // record instead.
      if (productFile != null)
        rootProductNode = readProduct(productFile);
    }
    log.writeLogFile(this, InstallLog.LOG_FILE, 1, "Started: response file " + template
                     + ", installation mode " + getInstallationMode());
    // Without a response file nothing runs. getInstance makes such a Driver.
    if (template != null)
      run();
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
        // A failed start is rethrown unchecked, since callers of getInstance do not handle
        // InstallException.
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
        // A file that holds some other object fails here with ClassCastException, which is
        // reported like an unreadable file.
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

  /** The run's status window, while an install runs; else null. */
  public InstallStatus getStatus()
  {
    return status;
  }

  /**
   * The folder of the installed products' records: .installer/records in the user's home folder.
   * A record is the product file of an installed product as its install left it (with its groups'
   * file lists), named <ProductID>.product.
   */
  private static File getRecordsFolder()
  {
    return new File(new File(System.getProperty("user.home"), ".installer"), "records");
  }

  /** Runs the response file's installation mode: Uninstall removes the selected nodes, any other installs them. */
  private void run() throws InstallException
  {
    if ("Uninstall".equalsIgnoreCase(getInstallationMode()))
      uninstall();
    else
      install();
  }

  /** The product's ID: [Initialization] ProductID, else the name of the product's root node. */
  private String getProductID()
  {
    String id = ToolKit.getDefaultToolKit().getResponseFile().getString("Initialization", "ProductID");
    return id != null || rootProductNode == null ? id : rootProductNode.getName();
  }

  /**
   * [Selected Nodes]' value for the node: "ALL" takes it and all nodes below it, another value only
   * the node; null when the section does not name it.
   */
  private String getSelection(InstallNode node)
  {
    // A nameless node cannot be selected by name; it is taken only under an ALL above it.
    return node.getName() == null ? null
      : ToolKit.getDefaultToolKit().getResponseFile().getString("Selected Nodes", node.getName());
  }

  /**
   * Installs the selected nodes of the product with the status window (shown unless the run is
   * silent), then keeps the product's record; fails when a node failed.
   */
  private void install() throws InstallException
  {
    if (rootProductNode == null)
      throw new InstallException("The response file names no product file ([Initialization] ProductFile)");
    // Cancel in the wizard ends the run here, before it installs anything.
    if (!showWizard())
      return;
    failures = 0;
    // The status total is the selected groups' final sizes. Single files add nothing to it.
    status = new InstallStatus(rootProductNode.getName(), getSelectedSize(rootProductNode, false));
    ToolKit.setStatus(status);
    status.setVisible(!ToolKit.getDefaultToolKit().isSilentInstall());
    boolean done;
    try
    {
      done = installNode(rootProductNode, false);
    }
    finally
    {
      // The status is cleared and disposed even when installNode throws, so no window is left
      // open.
      ToolKit.setStatus(null);
      status.dispose();
      status = null;
    }
    // The record is written even after failures or a cancel, so uninstall can remove what did get
    // installed.
    saveRecord();
    if (failures > 0)
      throw new InstallException(failures + " nodes of " + getProductID() + " could not be installed");
    log.writeLogFile(this, InstallLog.LOG_FILE, 1, (done ? "Installed " : "Install cancelled: ") + getProductID());
  }

  /** The bytes that the selected file groups take. */
  private long getSelectedSize(InstallNode node, boolean all)
  {
    String selection = getSelection(node);
    // ALL is passed down, so every node below counts whether or not the section names it.
    all = all || "ALL".equalsIgnoreCase(selection);
    long size = (all || selection != null) && node instanceof FileGroup ? ((FileGroup) node).getFinalSize() : 0;
    for (Enumeration e = node.children(); e.hasMoreElements(); )
      size += getSelectedSize((InstallNode) e.nextElement(), all);
    return size;
  }

  /** Installs the node when it is selected, then the nodes below it; false when the user cancelled. */
  private boolean installNode(InstallNode node, boolean all)
  {
    String selection = getSelection(node);
    all = all || "ALL".equalsIgnoreCase(selection);
    // Only a cancel (1) stops the walk. A failure is counted and the walk goes on.
    if ((all || selection != null) && installOne(node) == 1)
      return false;
    for (Enumeration e = node.children(); e.hasMoreElements(); )
      if (!installNode((InstallNode) e.nextElement(), all))
        return false;
    return true;
  }

  /**
   * A file group (when valid) goes to each of its destinations through nodeAddCustom; a file is
   * copied to its destination, then its settings applied and its install completed. 1 when the user
   * cancelled, else 0; a failure is logged and counted.
   */
  private int installOne(InstallNode node)
  {
    try
    {
      login(node);
      if (node instanceof FileGroup)
      {
        FileGroup group = (FileGroup) node;
        if (!group.dbValidate(log))
        {
          failures++;
          return 0;
        }
        // Destinations are indexed from 0 up to the first null.
        for (int i = 0; group.getDestinationLocation(i) != null; i++)
          if (group.nodeAddCustom(group.getDestinationLocation(i)) == 1)
            return 1;
      }
      else if (node instanceof InstallFile)
      {
        InstallFile file = (InstallFile) node;
        InstallLocationProxy dest = file.getDestinationLocation(0);
        int rc = file.copy(dest, status);
        // Settings and completion follow only a successful copy.
        if (rc == 0)
        {
          file.applySettings();
          file.complete(dest);
        }
        return rc == 1 ? 1 : 0;
      }
    }
    catch (InstallException e)
    {
      log.writeLogFile(this, InstallLog.LOG_FILE, 4, node.getName() + ": " + e.getMessage());
      failures++;
    }
    return 0;
  }

  /**
   * Logs in to the servers and trees of the node's locations (its source and each destination it
   * installs to: a file's first, a group's all) that are not logged in, with each
   * location's login values; the user is asked for missing ones unless the run is silent.
   */
  private void login(InstallNode node) throws InstallException
  {
    // i = -1 is the source. From 0 come destinations: only 0 for a file, all of them for a group.
    for (int i = -1; i < 0 || node.getDestinationLocation(i) != null && (i == 0 || node instanceof FileGroup); i++)
    {
      InstallLocationProxy proxy = i < 0 ? node.getSourceLocation(true) : node.getDestinationLocation(i);
      FileLocation location = proxy == null ? null : proxy.getFileLocation();
      // The user is asked only when validateAuthentication finds no login.
      if (location != null && !location.validateAuthentication(true)
          && !new LoginPrompter(new AuthenticationSession()).prompt(location))
        throw new InstallException("Not logged in to " + location.getPath());
    }
  }

  /** Writes the product, as installed, to its record in the records folder. */
  private void saveRecord() throws InstallException
  {
    File record = new File(getRecordsFolder(), getProductID() + ".product");
    // mkdirs makes the records folder on its first use.
    record.getParentFile().mkdirs();
    try
    {
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(record));
      try
      {
        out.writeObject(rootProductNode);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      throw new InstallException("Cannot write the record " + record + ": " + e);
    }
  }

  /**
   * Reads the installed product's record by [Initialization] ProductID and removes its selected
   * nodes, those below a node first; the record goes when the whole product went, else it is kept
   * with what is left. Fails when there is no record or a node could not be removed.
   */
  private void uninstall() throws InstallException
  {
    File record = new File(getRecordsFolder(), getProductID() + ".product");
    if (!record.isFile())
      throw new InstallException("No record of the installed product " + getProductID() + " in " + getRecordsFolder());
    // The record, not the product file, holds the file lists that remove reads.
    rootProductNode = readProduct(record.getPath());
    failures = 0;
    removeNode(rootProductNode, false);
    // Only ALL on the root drops the record. A partial removal saves it again without the file
    // lists that remove took out.
    if ("ALL".equalsIgnoreCase(getSelection(rootProductNode)))
      record.delete();
    else
      saveRecord();
    log.writeLogFile(this, InstallLog.LOG_FILE, 1, "Removed " + getProductID());
    if (failures > 0)
      throw new InstallException(failures + " nodes of " + getProductID() + " could not be removed");
  }

  private void removeNode(InstallNode node, boolean all)
  {
    String selection = getSelection(node);
    all = all || "ALL".equalsIgnoreCase(selection);
    // Children go first, so a node is removed after those below it.
    for (Enumeration e = node.children(); e.hasMoreElements(); )
      removeNode((InstallNode) e.nextElement(), all);
    if (!all && selection == null)
      return;
    int rc = 0;
    try
    {
      login(node);
      if (node instanceof FileGroup)
        for (int i = 0; node.getDestinationLocation(i) != null; i++)
          rc |= ((FileGroup) node).remove(node.getDestinationLocation(i));
      else if (node instanceof InstallFile)
        rc = ((InstallFile) node).remove(node.getDestinationLocation(0));
    }
    catch (InstallException e)
    {
      log.writeLogFile(this, InstallLog.LOG_FILE, 4, node.getName() + ": " + e.getMessage());
      rc = 4;
    }
    if (rc != 0)
      failures++;
  }

  /**
   * The license file of that name under the install source: in the current language's folder
   * there, else in the source itself; the name unchanged when neither holds it.
   */
  public String findLicenseFile(String fileName)
  {
    ToolKit toolKit = new ToolKit();
    String source = toolKit.getSourcePath();
    if (source == null)
      return fileName;
    String languageDir = toolKit.getMsgFile().getMessage("Driver.LanguageDir");
    FileLocation location = new FileLocation(source);
    try
    {
      // Paths are joined with '/', whatever the platform.
      if (location.fileExists(languageDir + "/" + fileName))
        return source + "/" + languageDir + "/" + fileName;
      if (location.fileExists(fileName))
        return source + "/" + fileName;
    }
    catch (InstallException e)
    {
      log.writeLogFile(this, InstallLog.LOG_FILE, 3, e.getMessage());
    }
    return fileName;
  }

  /**
   * Unless the run is silent, shows the wizard in the installer's window with its screens (the
   * license agreement, when the product's source holds its file) and waits for the user.
   *
   * @return <code>true</code> to go on with the install, <code>false</code> when the user cancelled.
   */
  public boolean showWizard()
  {
    if (new ToolKit().isSilentInstall())
      return true;
    PropertyPanelManager wizard = new PropertyPanelManager(getDriverUI());
    String licenseFile = new ToolKit().getLicenseAgreeFile();
    // findLicenseFile gives the name unchanged when no file is found, so a changed name means the
    // license exists.
    if (!findLicenseFile(licenseFile).equals(licenseFile))
      wizard.registerPanel(new ProductLicenseAgreement());
    boolean goOn = wizard.display();
    if (!goOn)
      log.writeLogFile(this, InstallLog.LOG_FILE, 1, "Cancelled by the user in the wizard");
    return goOn;
  }
}
