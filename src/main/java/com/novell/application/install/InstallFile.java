package com.novell.application.install;

import com.novell.application.install.util.CopyEngine;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.InstallLog;
import com.novell.application.install.util.RetryPrompter;
import com.novell.application.install.util.StreamMetaData;
import com.novell.application.install.util.ToolKit;

/**
 * A single file of a product: a node of the product's tree. An install copies it from the node's
 * source location (the product's when it has none) to its destination location 0 under its
 * destination file name, then applies its settings (applySettings) and completes it (complete);
 * remove takes it away again unless it was there before the install. Its user-settable
 * attributes (name, sourceFileName, destinationFileName) are described by ClassInfo items.
 */
public class InstallFile extends InstallNode
{
  static final long serialVersionUID = 6930174552896301452L;

  private static ClassInfo[] attributeList = null;

  private String sourceFileName;
  private String destinationFileName;
  /** "1" when the destination file was there before the install, "0" when the install made it, null before an install. */
  private String existFlag;

  public InstallFile()
  {
    super(null);
  }

  private static void checkAndInitAttributeList() throws ClassNotFoundException
  {
    if (attributeList == null)
    {
      // Built on first use and shared by all instances; being static, the list is never part of a
      // serialized node.
      Class string = Class.forName("java.lang.String");
      attributeList = new ClassInfo[] {new ClassInfo("name", string, null, null),
                                       new ClassInfo("sourceFileName", string, null, null),
                                       new ClassInfo("destinationFileName", string, null, null)};
    }
  }

  /** The number of user-settable attributes. */
  public int getAttrCount() throws ClassNotFoundException
  {
    checkAndInitAttributeList();
    return attributeList.length;
  }

  /** The attribute of that index, or null. */
  public ClassInfoProxy getAttrItem(int index) throws ClassNotFoundException
  {
    checkAndInitAttributeList();
    return index >= 0 && index < attributeList.length ? attributeList[index] : null;
  }

  /** The attribute of that name, or null. */
  public ClassInfoProxy getAttrItem(String name) throws ClassNotFoundException
  {
    checkAndInitAttributeList();
    for (int i = 0; i < attributeList.length; i++)
      if (attributeList[i].getName().equals(name))
        return attributeList[i];
    return null;
  }

  public void setAttribute(String name, Object value)
  {
    if (name.equals("name"))
      setName((String) value);
    else if (name.equals("sourceFileName"))
      sourceFileName = (String) value;
    else if (name.equals("destinationFileName"))
      destinationFileName = (String) value;
    else
      throw new IllegalArgumentException(getClass().getName() + " has no attribute " + name);
  }

  /** The attribute's value, or null for a name the node does not have. */
  public Object getAttribute(String name)
  {
    if (name.equals("name"))
      return getName();
    if (name.equals("sourceFileName"))
      return sourceFileName;
    if (name.equals("destinationFileName"))
      return destinationFileName;
    return null;
  }

  /** The name the file gets at its destination: its destinationFileName, else its source file's. */
  public String getDestinationFileName()
  {
    // Null when neither name is set.
    return destinationFileName != null ? destinationFileName : sourceFileName;
  }

  /**
   * Copies the file to destProxy, keeping the source's date and attributes, and notes whether it
   * was there before. A failed copy asks the run's retry prompter. 0 when copied, 1 when the user
   * cancelled the install, 3 when the user skipped the file.
   */
  public int copy(InstallLocationProxy destProxy, InstallStatus status) throws InstallException
  {
    InstallLocationProxy sourceProxy = getSourceLocation(true);
    if (sourceProxy == null || destProxy == null)
      throw new InstallException("The file " + getName() + " has no source or no destination location");
    FileLocation source = sourceProxy.getFileLocation();
    FileLocation dest = destProxy.getFileLocation();
    // Taken once, before the first attempt, so a retry never reads a file the failed attempt left
    // behind as one that was there before; remove deletes only on "0".
    existFlag = dest.fileExists(getDestinationFileName()) ? "1" : "0";
    while (true)
    {
      // Looked up on every pass, since a retry may find the source now present; with no source
      // file the copy gets no date and no attributes.
      StreamMetaData data = source.fileExists(sourceFileName) ? source.getStreamMetaData(sourceFileName) : null;
      CopyEngine engine = new CopyEngine();
      int rc = engine.copy(source, dest, sourceFileName, getDestinationFileName(), -1, status,
                           data == null ? null : data.getStreamDateAndTime(), data == null ? null : data.getStreamAttributes(), this);
      // Only a result of 4 leads to the retry prompt; 1 is passed on and every other result
      // becomes 0.
      if (rc != 4)
        return rc == 1 ? 1 : 0;
      // Engine state 4 picks the source message; any other state picks the destination message.
      String key = engine.getState() == 4 ? "InstallFile.SourceError" : "InstallFile.DestinationError";
      String msg = new ToolKit().getMsgFile().getMessage(key, new Object[] {sourceFileName, engine.getDestinationFile()});
      int choice = Driver.getRetryPrompter().prompt(msg);
      // Any answer but RETRY ends the copy and is returned as it is.
      if (choice != RetryPrompter.RETRY)
        return choice;
    }
  }

  /** Gives the copied file the attributes of its destination location, when it names some. */
  public void applySettings()
  {
    InstallLocationProxy dest = getDestinationLocation(0);
    // Nothing to apply without destination location 0 or without attributes named for it.
    if (dest == null || dest.getFileAttributes() == null)
      return;
    try
    {
      dest.getFileLocation().setStreamAttributes(getDestinationFileName(), dest.getFileAttributes());
    }
    catch (InstallException e)
    {
      // A failure is only logged at level 3; the install goes on.
      ToolKit.getDefaultToolKit().getLogFile().writeLogFile(this, InstallLog.LOG_FILE, 3, e.getMessage());
    }
  }

  /** Ends the file's install: logs where it was installed. */
  public void complete(InstallLocationProxy installLocation)
  {
    ToolKit.getDefaultToolKit().getLogFile().writeLogFile(this, InstallLog.LOG_FILE, 1, "Installed "
      + getDestinationFileName() + " in " + installLocation.getFileLocation().getPath());
  }

  /** Deletes the installed file from ilp when the install made it. 0 when done, 4 when it could not be deleted. */
  public int remove(InstallLocationProxy ilp)
  {
    try
    {
      FileLocation dest = ilp.getFileLocation();
      // With existFlag null (never copied) or "1", nothing is deleted and the result is still 0.
      if ("0".equals(existFlag) && dest.fileExists(getDestinationFileName()))
        dest.delete(getDestinationFileName());
      return 0;
    }
    catch (InstallException e)
    {
      ToolKit.getDefaultToolKit().getLogFile().writeLogFile(this, InstallLog.LOG_FILE, 4, e.getMessage());
      return 4;
    }
  }
}
