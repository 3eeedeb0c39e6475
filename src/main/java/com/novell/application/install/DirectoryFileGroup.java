package com.novell.application.install;

import com.novell.application.install.util.CopyEngine;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.NISByteArrayInputStream;
import com.novell.application.install.util.NISByteArrayOutputStream;
import com.novell.application.install.util.NetWareDos;
import com.novell.application.install.util.RemoteNLMProxy;
import com.novell.application.install.util.RemoteResponse;
import com.novell.application.install.util.RetryPrompter;
import com.novell.application.install.util.StreamMetaData;
import com.novell.application.install.util.Util;

import java.util.BitSet;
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
    // Any result but 1 means there is nothing to copy here: a location is missing or a script ran
    // instead. That result is not passed on.
    if (super.nodeAddCustom(destProxy) != 1)
      return 0;
    retryPrompter = Driver.getRetryPrompter();
    FileLocation source = getSourceLocation(true).getFileLocation();
    FileLocation dest = destProxy.getFileLocation();
    String from = source.getPath();
    // Without an archive name, the source location itself is copied.
    if (getArchiveName() != null && !getArchiveName().equals(""))
      from += source.getPathSeparator() + getArchiveName();
    CopyEngine engine = new CopyEngine();
    while (true)
    {
      // Each pass copies the whole folder again with a fresh file list. A failed pass's list is
      // dropped, so its files are never listed for remove.
      openFileListZipStream(2);
      int rc = copyFolder(new FileLocation(from), dest, "", engine, Driver.getInstance().getStatus());
      closeFileListZipStream();
      // Only 4 is retried. 0 keeps the list for the installed-product location, and any other
      // result ends the copy without one.
      if (rc != 4)
      {
        if (rc == 0)
          setFileListInIP(destProxy.getIPLocation());
        setFileList(null);
        return rc;
      }
      setFileList(null);
      // The prompt names the likeliest cause: a full destination first, then a source the engine
      // could not open (engine state 4), else the destination file.
      String prompt = outOfDiskSpace(dest) ? myGetMessage("FileGroup.OutOfDiskSpaceError", dest.getPath())
                    : engine.getState() == 4 ? myGetMessage("FileGroup.SrcFileOpenError", from)
                    : myGetMessage("FileGroup.ZipDestOpenError", engine.getDestinationFile());
      int choice = retryPrompter.prompt(prompt + " " + myGetMessage("FileGroup.FolderPrompt"));
      // Retry, or any other choice, loops to copy again.
      if (choice == RetryPrompter.SKIP)
        return 0;
      if (choice == RetryPrompter.CANCEL)
        return 1;
    }
  }

  /** Copies the files of the folder folder (below source) into the same folder below dest. */
  private int copyFolder(FileLocation source, FileLocation dest, String folder, CopyEngine engine, InstallStatus status)
    throws InstallException
  {
    char sep = dest.getPathSeparator();
    // folder is relative to source, and "" is the top folder itself.
    FileLocation from = new FileLocation(source.getPath() + (folder.equals("") ? "" : source.getPathSeparator() + folder));
    for (Enumeration e = from.list(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      String entry = folder.equals("") ? name : folder + sep + name;
      int rc;
      // An excluded folder counts as done; none of its files are copied or listed.
      if (from.isContainer(name))
        rc = excludeDirectory(entry) ? 0 : copyFolder(source, dest, entry, engine, status);
      else
      {
        FileLocation to = new FileLocation(dest.getPath() + (folder.equals("") ? "" : sep + folder));
        // Read before the copy, so the flag tells whether the install made the file. remove
        // deletes only files flagged 0.
        String existFlag = to.fileExists(name) ? "1" : "0";
        StreamMetaData data = from.getStreamMetaData(name);
        rc = engine.copy(from, to, name, name, -1, status, data.getStreamDateAndTime(), data.getStreamAttributes(), this);
        // Only a copied file is listed, with its full destination path.
        if (rc == 0)
          addFileToStringFileList(dest.getPath() + sep + entry, existFlag);
      }
      // The first failure stops the whole walk, and what was copied so far stays.
      if (rc != 0)
        return rc;
    }
    return 0;
  }

  /**
   * A script's copy of the folder srcPath, with the folders below it, into the folder dstPath: each
   * file through CopyEngine's script form, with the condition bits and flags that it reads (the
   * folders below are made as their files are copied). A folder on the server's DOS partition
   * (remoteSrc, remoteDst) is reached through netWareDos; else source and destination are the
   * locations of srcPath and dstPath. 0 when done, else the failed copy's result.
   */
  public int scriptFileGroupCopy(FileLocation source, FileLocation destination, int conditionalCopyBits,
                                 String conditionalCopy, String descriptionWhileCopying, String createDir,
                                 String infoOrMessage, InstallStatus status, String srcPath, String dstPath,
                                 boolean remoteSrc, boolean remoteDst, String remoteDestinationServer,
                                 NetWareDos netWareDos) throws InstallException
  {
    String from = remoteSrc ? srcPath : source.getPath();
    String to = remoteDst ? dstPath : destination.getPath();
    CopyEngine engine = new CopyEngine();
    // A description of "0" makes the engine skip missing source files.
    engine.setSkipMissingFiles(descriptionWhileCopying.equals("0"));
    Enumeration names = remoteSrc ? netWareDos.remoteDOSList(from) : source.list();
    while (names != null && names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      String fromSub = from + (remoteSrc ? '\\' : source.getPathSeparator()) + name;
      String toSub = to + (remoteDst ? '\\' : destination.getPathSeparator()) + name;
      int rc;
      if (remoteSrc ? netWareDos.remoteDOSIsContainer(fromSub) : source.isContainer(name))
        rc = scriptFileGroupCopy(remoteSrc ? null : new FileLocation(fromSub), remoteDst ? null : new FileLocation(toSub),
                                 conditionalCopyBits, conditionalCopy, descriptionWhileCopying, "1", infoOrMessage, status,
                                 fromSub, toSub, remoteSrc, remoteDst, remoteDestinationServer, netWareDos);
      else
        rc = engine.copy(name, name, from, to, conditionalCopyBits, descriptionWhileCopying, createDir, infoOrMessage,
                         status, remoteSrc, remoteDst, netWareDos);
      // A file's result of 3 does not stop the folder; any other nonzero result does.
      if (rc != 0 && rc != 3)
        return rc;
    }
    return 0;
  }

  /**
   * A script's copy of srcFileName (a pattern when wildCardsSrc) from the folder srcPath into the
   * folder dstPath as dstFileName, by the destination server's fast copy (NISP2 command 41: the
   * request of gatherDataForSpeedCopy for the two folders, then the strings pattern and name): the
   * server copies the files itself while this polls its status, counting the files it reports. A file
   * that is there already is kept as the condition bits say (CopyEngine's script form), else handled
   * as the group's conflicts are. A side on the server's DOS partition (remoteSrc, remoteDst) is on
   * remoteDestinationServer; source and destination give the servers of the others. 0 when done, 1
   * when the user cancelled, 4 when the fast copy failed or left the copy to the normal one.
   */
  public int ilsFileSpeedCopy(FileLocation source, FileLocation destination, String srcFileName, String dstFileName,
                              String srcPath, String dstPath, int conditionalCopyBits, String descriptionWhileCopying,
                              String createDir, String infoOrMessage, boolean remoteSrc, boolean remoteDst,
                              String remoteDestinationServer, boolean wildCardsSrc, InstallStatus status)
  {
    initialize();
    String sourceServer = remoteSrc ? remoteDestinationServer : source == null ? null : source.getServerName();
    String destServer = remoteDst ? remoteDestinationServer : destination == null ? null : destination.getServerName();
    FileLocation from = new FileLocation(srcPath);
    FileLocation to = new FileLocation(dstPath);
    BitSet attrs = new BitSet();
    // This sets bits 1 to 4, since BitSet.set's end index is exclusive.
    attrs.set(1, 5);
    // Without both servers the fast copy cannot run, and 4 leaves the copy to the normal one.
    byte[] request = sourceServer == null || destServer == null ? null
                   : gatherDataForSpeedCopy(from, to, true, attrs, sourceServer, destServer, 41);
    if (request == null)
      return 4;
    NISByteArrayOutputStream out = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);
    int result = -1;
    try
    {
      // A missing file is skipped, when the script says so, or left to the normal copy, which asks.
      if (!wildCardsSrc && !remoteSrc && !from.fileExists(srcFileName))
        return descriptionWhileCopying.equals("0") ? 0 : 4;
      out.write(request);
      out.putPathString(srcFileName);
      // With wild cards the pattern is sent again in place of dstFileName.
      out.putPathString(wildCardsSrc ? srcFileName : dstFileName);
      NetWareDos dos = remoteSrc || remoteDst ? new NetWareDos(remoteDestinationServer) : null;
      // The agent connection is kept in rp and reused by the group's later fast copies.
      if (rp == null)
        rp = new RemoteNLMProxy(destServer, "nisp2", "nisp2", null);
      RemoteResponse rr = rp.sendCommand(41, out.toByteArray(), 0);
      if (rr.sysCode != 0 || rr.providerCode != 0)
        result = 4;
      // Polls until a result is set: 0 when the agent reports 15, 1 on cancel, 4 on failure.
      while (result < 0)
      {
        if (getCancelStatus(status) == InstallStatus.CANCELLED)
        {
          // The agent is sent command 4 before this returns 1.
          rp.sendCommand(4, null, 0);
          result = 1;
          break;
        }
        rr = rp.sendCommand(1, null, 0xFF00);
        // Codes 1 to 9, 14 and anything above 15 fail. Codes 0, 11 and 12 just poll again.
        if (rr.sysCode != 0 || rr.providerCode == 14 || rr.providerCode > 15 || rr.providerCode < 10 && rr.providerCode != 0)
          result = 4;
        else if (rr.providerCode == 13 || rr.providerCode == 15)
        {
          displayFiles(rr.response, status, rr.providerCode == 13, to);
          // 15 reports the last files and ends the copy with 0. 13 only reports progress.
          result = rr.providerCode == 15 ? 0 : result;
        }
        else if (rr.providerCode == 10)
        {
          String name = new NISByteArrayInputStream(NISByteArrayInputStream.INTEL_BYTE_ORDER, rr.response).getPathString();
          // When scriptConditions says no, the file is kept (2) without asking; else the group's
          // conflict rules decide.
          int answer = !new CopyEngine().scriptConditions(wildCardsSrc ? name : srcFileName, name, srcPath, dstPath,
                                                           conditionalCopyBits, createDir, remoteSrc, remoteDst, dos)
                       ? 2 : handleFileConflict(rr.response);
          rp.sendCommand(5, setDataForConflictAnswer(answer, CopyEngine.overwrite), 0);
          // A cancel at a conflict still sends its answer to the agent before the loop ends.
          result = answer == 1 ? 1 : result;
        }
        Util.delay(50);
      }
    }
    catch (Exception e)
    {
      Util.dumpException(e);
      result = 4;
    }
    // A failed fast copy takes back the bytes it counted, so the status stands as before it.
    if (result == 4 && status != null)
      status.incrementStatus(0 - totalByteCount);
    return result;
  }
}
