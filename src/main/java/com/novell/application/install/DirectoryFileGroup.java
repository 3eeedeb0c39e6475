package com.novell.application.install;

import com.novell.application.install.util.CopyEngine;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.StreamMetaData;

import java.util.Enumeration;

/**
 * A file group that copies a folder: the folder its archive name names below the source location
 * (the source location itself when it names none), with the folders below it except those of the
 * exclude list, into the destination.
 */
public class DirectoryFileGroup extends FileGroup
{
  static final long serialVersionUID = 2250977370018529486L;

  /**
   * Copies the folder into destProxy, listing each file with its exist flag for remove. A failed
   * copy asks the run's retry prompter: Retry copies the folder again, Skip gives the group up (0),
   * Cancel ends the install (1). 0 when done.
   */
  public int nodeAddCustom(InstallLocationProxy destProxy) throws InstallException
  {
    initialize();
    if (super.nodeAddCustom(destProxy) != 1)
      return 0;
    retryPrompter = Driver.getRetryPrompter();
    FileLocation source = getSourceLocation(true).getFileLocation();
    FileLocation dest = destProxy.getFileLocation();
    String from = source.getPath();
    if (getArchiveName() != null && !getArchiveName().equals(""))
      from += source.getPathSeparator() + getArchiveName();
    CopyEngine engine = new CopyEngine();
    while (true)
    {
      openFileListZipStream(2);
      int rc = copyFolder(new FileLocation(from), dest, "", engine, Driver.getInstance().getStatus());
      closeFileListZipStream();
      if (rc != 4)
      {
        if (rc == 0)
          setFileListInIP(destProxy.getIPLocation());
        setFileList(null);
        return rc;
      }
      setFileList(null);
      String prompt = outOfDiskSpace(dest) ? myGetMessage("FileGroup.OutOfDiskSpaceError", dest.getPath())
                    : engine.getState() == 4 ? myGetMessage("FileGroup.SrcFileOpenError", from)
                    : myGetMessage("FileGroup.ZipDestOpenError", engine.getDestinationFile());
      int choice = retryPrompter.prompt(prompt + " " + myGetMessage("FileGroup.FolderPrompt"));
      if (choice == 3)
        return 0;
      if (choice == 1)
        return 1;
    }
  }

  /** Copies the files of the folder folder (below source) into the same folder below dest. */
  private int copyFolder(FileLocation source, FileLocation dest, String folder, CopyEngine engine, InstallStatus status)
    throws InstallException
  {
    char sep = dest.getPathSeparator();
    FileLocation from = new FileLocation(source.getPath() + (folder.equals("") ? "" : source.getPathSeparator() + folder));
    for (Enumeration e = from.list(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      String entry = folder.equals("") ? name : folder + sep + name;
      int rc;
      if (from.isContainer(name))
        rc = excludeDirectory(entry) ? 0 : copyFolder(source, dest, entry, engine, status);
      else
      {
        FileLocation to = new FileLocation(dest.getPath() + (folder.equals("") ? "" : sep + folder));
        String existFlag = to.fileExists(name) ? "1" : "0";
        StreamMetaData data = from.getStreamMetaData(name);
        rc = engine.copy(from, to, name, name, -1, status, data.getStreamDateAndTime(), data.getStreamAttributes(), this);
        if (rc == 0)
          addFileToStringFileList(dest.getPath() + sep + entry, existFlag);
      }
      if (rc != 0)
        return rc;
    }
    return 0;
  }
}
