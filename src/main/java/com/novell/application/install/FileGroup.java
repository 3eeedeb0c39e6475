package com.novell.application.install;

import com.novell.application.install.util.CopyEngine;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.InstallLog;
import com.novell.application.install.util.MessageBox;
import com.novell.application.install.util.NISByteArrayInputStream;
import com.novell.application.install.util.NISByteArrayOutputStream;
import com.novell.application.install.util.RemoteNLMProxy;
import com.novell.application.install.util.RetryPrompter;
import com.novell.application.install.util.ToolKit;
import com.novell.application.install.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A group of files that a product installs together: a node of the product's tree. It holds the
 * group's archive (name and type, 0 for a zip file), where the installed files' attributes come from
 * (attribute location 1: the group's file flags, 2: the destination's, else a default set), the
 * overwrite option (0: always), whether the server-to-server fast copy may be used, and the folders
 * of the archive that are left out (the exclude list, names separated by ';').
 * While the group installs it writes the list of the files it puts in place, each with its exist
 * flag ("1" when the file was there before, "0" when the install made it), as a compressed stream;
 * the finished list is kept in the group, which the product's record holds, for the installed-product
 * location it went to. remove deletes the files of those lists that the install made.
 * The subclasses copy the files: ZipFileGroup unpacks an archive, DirectoryFileGroup copies a folder.
 */
public abstract class FileGroup extends InstallNode
{
  static final long serialVersionUID = 4021863305337402143L;

  private String archiveName;
  private int archiveType;
  private int attributeLocation;
  private BitSet fileFlags = new BitSet();
  private int overwriteOption;
  private boolean useSpeedCopy = true;
  private String excludeList;
  private long finalSize;
  /** The finished file lists (compressed), a Vector of them by the path of their installed-product location. */
  private Hashtable installedFileLists = new Hashtable();

  /** How far the current copy attempt got; the subclasses choose the retry prompt's text by it. */
  protected transient int state;
  protected transient int copyEngineState;
  /** Set once the fast copy failed, so the group copies through this machine. */
  protected transient boolean errorMode;
  /** The bytes that the fast copy reported as copied. */
  protected transient long totalByteCount;
  protected transient RetryPrompter retryPrompter;
  protected transient RemoteNLMProxy rp;

  /**
   * Transient: of the file lists, only installedFileLists outlives the install in the record.
   */
  private transient byte[] fileList;
  private transient ByteArrayOutputStream fileListBytes;
  private transient Writer fileListWriter;
  /** Files that the fast copy found at the destination (its conflicts). */
  private transient Vector existingFiles;

  public FileGroup()
  {
    super(null);
  }

  /**
   * Decides whether the group is to be installed into destProxy: 1 when the destination (made when
   * missing) and the source are there; 0, logged, when the group lacks either location; it fails
   * when the destination can't be reached or the source is missing. The subclasses then copy the
   * files. A group whose script attribute names an install script runs it instead (runScript) and
   * gives 0.
   */
  public int nodeAddCustom(InstallLocationProxy destProxy) throws InstallException
  {
    InstallLocationProxy sourceProxy = getSourceLocation(true);
    // A missing location is logged, not thrown: the group is skipped and the install goes on.
    if (destProxy == null || sourceProxy == null)
    {
      processLog(ToolKit.getDefaultToolKit().getLogFile(), destProxy == null ? "FileGroup.NoDestination" : "FileGroup.NoSource", 3);
      return 0;
    }
    FileLocation dest = destProxy.getFileLocation();
    FileLocation source = sourceProxy.getFileLocation();
    if (!dest.validate(false, true))
      throw new InstallException(myGetMessage("FileGroup.DestinationMissing", getName(), dest.getPath()));
    if (!source.validate(true, false))
      throw new InstallException(myGetMessage("FileGroup.SourceMissing", getName(), source.getPath()));
    // With a script the subclass's copy does not run, since 0 comes back.
    return script == null ? 1 : runScript(destProxy);
  }

  /** Checks the group's definition: it needs a name, a destination and a source; what it lacks is logged. */
  public boolean dbValidate(InstallLog il)
  {
    boolean valid = true;
    if (getName() == null || getName().equals(""))
    {
      processLog(il, "FileGroup.NoName", 3);
      valid = false;
    }
    if (getDestinationLocation(0) == null)
    {
      processLog(il, "FileGroup.NoDestination", 3);
      valid = false;
    }
    if (getSourceLocation(true) == null)
    {
      processLog(il, "FileGroup.NoSource", 3);
      valid = false;
    }
    return valid;
  }

  /** Starts an install of the group afresh: no state, no fast-copy error, no bytes counted, no list. */
  public void initialize()
  {
    state = 0;
    copyEngineState = 0;
    errorMode = false;
    totalByteCount = 0;
    existingFiles = new Vector();
    // This also drops any list writer left by an earlier attempt, so its entries do not carry
    // over.
    setFileList(null);
  }

  /**
   * Sets an attribute by name: name, archiveName, excludeList (Strings), archiveType,
   * attributeLocation, overwriteOption (Integers), finalSize (a Long), useSpeedCopy (a Boolean),
   * fileFlags (a BitSet), script (a String: the install script's file name in the source location).
   */
  public void setAttribute(String name, Object value)
  {
    // name must not be null. An unknown name, or a value of the wrong type, throws.
    if (name.equals("name"))
      setName((String) value);
    else if (name.equals("archiveName"))
      setArchiveName((String) value);
    else if (name.equals("excludeList"))
      excludeList = (String) value;
    else if (name.equals("archiveType"))
      setArchiveType(((Integer) value).intValue());
    else if (name.equals("attributeLocation"))
      setAttributeLocation(((Integer) value).intValue());
    else if (name.equals("overwriteOption"))
      setOverwriteOption(((Integer) value).intValue());
    else if (name.equals("finalSize"))
      finalSize = ((Long) value).longValue();
    else if (name.equals("useSpeedCopy"))
      useSpeedCopy = ((Boolean) value).booleanValue();
    else if (name.equals("fileFlags"))
      setFileFlags((BitSet) value);
    else if (name.equals("script"))
      script = (String) value;
    else
      throw new IllegalArgumentException("FileGroup has no attribute " + name);
  }

  public String getArchiveName()
  {
    return archiveName;
  }

  public void setArchiveName(String name)
  {
    archiveName = name;
  }

  public int getArchiveType()
  {
    return archiveType;
  }

  public void setArchiveType(int type)
  {
    archiveType = type;
  }

  public int getAttributeLocation()
  {
    return attributeLocation;
  }

  public void setAttributeLocation(int loc)
  {
    attributeLocation = loc;
  }

  public BitSet getFileFlags()
  {
    return fileFlags;
  }

  public void setFileFlags(BitSet flags)
  {
    fileFlags = flags;
  }

  public void setOverwriteOption(int option)
  {
    overwriteOption = option;
  }

  public boolean getUseSpeedCopy()
  {
    return useSpeedCopy;
  }

  /** The bytes the group takes once installed. */
  public long getFinalSize()
  {
    return finalSize;
  }

  protected String myGetMessage(String key)
  {
    return new ToolKit().getMsgFile().getMessage(key);
  }

  protected String myGetMessage(String key, String arg1)
  {
    return new ToolKit().getMsgFile().getMessage(key, new Object[] {arg1});
  }

  protected String myGetMessage(String key, String arg1, String arg2)
  {
    return new ToolKit().getMsgFile().getMessage(key, new Object[] {arg1, arg2});
  }

  /** Logs the message of key, given the group's name, at that level. */
  protected void processLog(InstallLog il, String key, int level)
  {
    if (il != null)
      il.writeLogFile(this, InstallLog.LOG_FILE, level, myGetMessage(key, getName()));
  }

  /** Starts a new file list, written through a stream compressed at that level (0 to 9). */
  protected void openFileListZipStream(int mode)
  {
    fileListBytes = new ByteArrayOutputStream();
    try
    {
      // Deflater takes levels 0 to 9 (or -1) and throws IllegalArgumentException for others.
      fileListWriter = new OutputStreamWriter(new DeflaterOutputStream(fileListBytes, new Deflater(mode)), "UTF-8");
    }
    catch (IOException e)
    {
      Util.dumpException(e);
      fileListWriter = null;
    }
  }

  /** Ends the list that openFileListZipStream started; it is then the group's file list. */
  protected void closeFileListZipStream()
  {
    if (fileListWriter == null)
      return;
    try
    {
      // Closing finishes the deflate stream. The bytes are taken only after it, else the list
      // would be cut short.
      fileListWriter.close();
      fileList = fileListBytes.toByteArray();
    }
    catch (IOException e)
    {
      Util.dumpException(e);
    }
    // After a failed close the writer is dropped as well, and fileList keeps its earlier value.
    fileListWriter = null;
  }

  /** Adds a file (its full path) with its exist flag to the open list; without one it is not kept. */
  protected void addFileToStringFileList(String fileName, String existFlag)
  {
    if (fileListWriter == null)
      return;
    try
    {
      // One line per file: flag, tab, path, e.g. "0\tC:\app\a.txt". remove splits at the first
      // tab, so a path must hold no line break.
      fileListWriter.write(existFlag + "\t" + fileName + "\n");
    }
    catch (IOException e)
    {
      Util.dumpException(e);
    }
  }

  /** Sets the group's file list (its compressed bytes); null drops the list and the one being written. */
  protected void setFileList(byte[] list)
  {
    fileList = list;
    if (list == null)
      fileListWriter = null;
  }

  /** Keeps the group's file list for the installed-product location ipLocation, after its earlier ones. */
  protected void setFileListInIP(Object ipLocation)
  {
    if (fileList == null)
      return;
    // A FileLocation is keyed by its path, so equal paths from different objects share lists. null
    // maps to "".
    String key = ipKey(ipLocation);
    Vector lists = (Vector) installedFileLists.get(key);
    if (lists == null)
      installedFileLists.put(key, lists = new Vector());
    // Lists add up: each install to the same location appends one, and remove takes them all.
    lists.addElement(fileList);
  }

  private static String ipKey(Object ipLocation)
  {
    if (ipLocation instanceof FileLocation)
      return String.valueOf(((FileLocation) ipLocation).getPath());
    return ipLocation == null ? "" : ipLocation.toString();
  }

  /**
   * Removes what the group installed to the installed-product location of ilp: the files of its
   * lists whose exist flag is 0; files that were there before the install stay. 0 when done, 4 when
   * a file could not be removed (the others are removed still).
   */
  public int remove(InstallLocationProxy ilp)
  {
    // The lists are taken out before deleting, so a partial failure does not leave them for a
    // second remove.
    Vector lists = (Vector) installedFileLists.remove(ipKey(ilp == null ? null : ilp.getIPLocation()));
    int result = 0;
    for (int i = 0; lists != null && i < lists.size(); i++)
    {
      try
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(
          new InflaterInputStream(new ByteArrayInputStream((byte[]) lists.elementAt(i))), "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
          int tab = line.indexOf('\t');
          // Only files flagged "0" are deleted; those flagged "1" were there before the install.
          if (line.substring(0, tab).equals("0") && !removeFile(line.substring(tab + 1)))
            result = 4;
        }
      }
      catch (IOException e)
      {
        Util.dumpException(e);
        result = 4;
      }
    }
    return result;
  }

  /** Deletes the file of that full path when it is there; false when it could not be deleted. */
  private boolean removeFile(String path)
  {
    // Either separator splits the path. With none, end is -1, the folder is "" and the name is the
    // whole path.
    int end = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    FileLocation folder = new FileLocation(path.substring(0, Math.max(end, 0)));
    String name = path.substring(end + 1);
    try
    {
      // A file that is gone already counts as removed.
      if (folder.fileExists(name))
        folder.delete(name);
      return true;
    }
    catch (InstallException e)
    {
      ToolKit.getDefaultToolKit().getLogFile().writeLogFile(this, InstallLog.LOG_FILE, 4, e.getMessage());
      return false;
    }
  }

  /**
   * Splits an entry's path: {file name, folder}. A folder entry (isDir) gives {"", the path
   * without a closing separator}; null for an empty name.
   */
  protected String[] getPathAndFileName(String name, boolean isDir)
  {
    if (name == null || name.equals(""))
      return null;
    // Trailing slashes and backslashes go, e.g. "a/b//" gives {"", "a/b"}.
    if (isDir)
      return new String[] {"", name.replaceFirst("[/\\\\]+$", "")};
    int end = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    // For example, "a\b\c.txt" gives {"c.txt", "a\b"} and "c.txt" gives {"c.txt", ""}.
    return new String[] {name.substring(end + 1), end < 0 ? "" : name.substring(0, end)};
  }

  /** True when the folder dir is one of the exclude list's or lies below one (case and separators aside). */
  protected boolean excludeDirectory(String dir)
  {
    if (excludeList == null || dir == null || dir.equals(""))
      return false;
    // The trailing '/' on both sides matches whole folders: "lib" excludes "lib/x" but not
    // "library".
    String path = dir.replace('\\', '/').toLowerCase() + "/";
    String[] names = excludeList.split(";");
    for (int i = 0; i < names.length; i++)
    {
      // For example, " \Lib\Old\ " becomes "lib/old". Empty entries, as from ";;", are skipped.
      String excluded = names[i].trim().replace('\\', '/').replaceAll("^/+|/+$", "").toLowerCase();
      if (excluded.length() > 0 && path.startsWith(excluded + "/"))
        return true;
    }
    return false;
  }

  /**
   * True when no space is left where loc is: on this machine's disk, or on a server's sys volume as
   * its agent reports it (the free space of its other volumes is not known).
   */
  protected boolean outOfDiskSpace(FileLocation loc)
  {
    if (loc == null || loc.getPath() == null)
      return false;
    String server = loc.getServerName();
    if (server == null)
    {
      File f = new File(loc.getLocalPath()).getAbsoluteFile();
      // Walks up to the nearest existing folder, since getUsableSpace gives 0 for a path that does
      // not exist.
      while (f != null && !f.exists())
        f = f.getParentFile();
      // With no existing folder at all, space counts as left.
      return f != null && f.getUsableSpace() == 0;
    }
    if (!"sys".equalsIgnoreCase(loc.getMediaVolumeName()))
      return false;
    try
    {
      return new RemoteNLMProxy(server).getSysSize()[1] == 0;
    }
    catch (InstallException e)
    {
      // When the agent cannot be asked, the disk counts as not full, so the prompt names another
      // cause.
      Util.dumpException(e);
      return false;
    }
  }

  /**
   * The request of the server's fast copy (command 40: the group's archive in the source folder;
   * other commands: the source folder itself), in the agent's byte layout: the strings source
   * server, source path (volume:path), destination server, destination path, then the ints report
   * (1: the agent lists the files as it copies them) and attributes (bit n for bit n of attr), then
   * the string exclude list. Null when it cannot be built.
   */
  protected byte[] gatherDataForSpeedCopy(FileLocation source, FileLocation destination, boolean setUnZipCnt,
                                          BitSet attr, String sourceServer, String destServer, int command)
  {
    String from = source.getLocalPath().replace('/', '\\');
    // '\' is added unless the path ends in one or in a volume's colon: "SYS:" gives "SYS:a.zip",
    // "SYS:\x" gives "SYS:\x\a.zip".
    if (command == 40)
      from += (from.endsWith("\\") || from.endsWith(":") ? "" : "\\") + getArchiveName();
    int bits = 0;
    // Only bits 0 to 31 fit the int; higher ones are dropped. Bits 1 to 4 give 30 (0x1E).
    for (int i = 0; attr != null && i < 32; i++)
      if (attr.get(i))
        bits |= 1 << i;
    NISByteArrayOutputStream out = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);
    try
    {
      out.putString(sourceServer);
      out.putPathString(from);
      out.putString(destServer);
      out.putPathString(destination.getLocalPath().replace('/', '\\'));
      out.putInt(setUnZipCnt ? 1 : 0);
      out.putInt(bits);
      out.putString(excludeList == null ? "" : excludeList);
    }
    catch (IOException e)
    {
      Util.dumpException(e);
      return null;
    }
    return out.toByteArray();
  }

  /** 2 once the user pressed Cancel on the status, else 0. */
  protected int getCancelStatus(InstallStatus status)
  {
    return status == null ? 0 : status.getCancelStatus();
  }

  protected void statusUpdate(InstallStatus status, String msg)
  {
    if (status != null)
      status.changeStatus(0, msg);
  }

  /** As displayFiles(response, status, true, destination), while the fast copy goes on. */
  protected void displayFiles(byte[] response, InstallStatus status, FileLocation destination)
  {
    displayFiles(response, status, true, destination);
  }

  /**
   * Takes the files that the fast copy reports as copied (each a path below the destination, then
   * its size): adds each to the file list, with exist flag 1 for one that was there before (a
   * conflict), and counts its bytes on the status; showNames also shows each name there.
   */
  protected void displayFiles(byte[] response, InstallStatus status, boolean showNames, FileLocation destination)
  {
    if (response == null)
      return;
    NISByteArrayInputStream in = new NISByteArrayInputStream(NISByteArrayInputStream.INTEL_BYTE_ORDER, response);
    char sep = destination.getPathSeparator();
    try
    {
      // Entries are read until the bytes run out. A cut-off last entry ends the loop through the
      // catch, and those before it are kept.
      while (in.available() > 0)
      {
        String name = in.getPathString();
        int size = in.getInt();
        String path = destination.getPath() + sep + name.replace('\\', sep);
        // Names are matched as the agent sent them, before separators are changed, against those
        // handleFileConflict kept.
        addFileToStringFileList(path, existingFiles != null && existingFiles.contains(name) ? "1" : "0");
        // Counted so that a failed fast copy can take its bytes back off the status.
        totalByteCount += size;
        if (status != null)
          status.changeStatus(size, showNames ? path : myGetMessage("FileGroup.RequestCopyStatus"));
      }
    }
    catch (IOException | ArrayIndexOutOfBoundsException e)
    {
      Util.dumpException(e);
    }
  }

  /**
   * Answers the fast copy about a file that is at the destination already (its name in response):
   * 0 replaces it (as far as CopyEngine.overwrite lets), 2 keeps it, 1 cancels the copy. A .zsp
   * archive's files are kept, as they are when it is unpacked here; with the overwrite option 0
   * (always), or in a silent install, a file is replaced without asking.
   */
  protected int handleFileConflict(byte[] response)
  {
    // A name that cannot be read leaves "", and the conflict is still answered.
    String name = "";
    try
    {
      name = new NISByteArrayInputStream(NISByteArrayInputStream.INTEL_BYTE_ORDER, response).getPathString();
    }
    catch (IOException | RuntimeException e)
    {
      Util.dumpException(e);
    }
    // Kept so displayFiles lists the file with flag 1 and remove leaves it.
    if (existingFiles != null)
      existingFiles.addElement(name);
    // The .zsp check comes before the overwrite option, so such files are kept even with option 0.
    if (getArchiveName() != null && getArchiveName().toUpperCase().endsWith(".ZSP"))
      return 2;
    if (overwriteOption == 0 || ToolKit.getDefaultToolKit().isSilentInstall())
      return 0;
    MessageBox box = new MessageBox(null, myGetMessage("FileGroup.FileExistsTitle"), myGetMessage("FileGroup.FileExists", name),
                                    MessageBox.BUTTONS_YESNOCANCEL, MessageBox.ICON_QUESTION, false);
    int button = box.display();
    box.dispose();
    // Any button but Yes or No, such as closing the box, cancels.
    return button == MessageBox.YES_BUTTON ? 0 : button == MessageBox.NO_BUTTON ? 2 : 1;
  }

  /**
   * The answer to a conflict in the agent's layout: the ints cancel (1 when prompt is 1) and replace
   * (1 when prompt is 0 and overwrite allows replacing files).
   */
  protected byte[] setDataForConflictAnswer(int prompt, int overwrite)
  {
    NISByteArrayOutputStream out = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);
    out.putInt(prompt == 1 ? 1 : 0);
    // Replace needs both a 0 answer and a nonzero overwrite, so cancel and replace are never both
    // 1.
    out.putInt(prompt == 0 && overwrite != 0 ? 1 : 0);
    return out.toByteArray();
  }

  /** The file name of the group's install script in its source location, or null. */
  private String script;

  /**
   * Runs the group's install script (IlsScriptParser) from the group's source location into the
   * destination of destProxy, with the run's retry prompter and status window and the group's
   * speed-copy flag: 0 when it ran, an InstallException when it could not start or failed.
   */
  private int runScript(InstallLocationProxy destProxy) throws InstallException
  {
    IlsScriptParser parser = new IlsScriptParser(getSourceLocation(true).getFileLocation(), destProxy.getFileLocation(),
                                                 script, Driver.getRetryPrompter(), Driver.getInstance().getStatus(),
                                                 getUseSpeedCopy());
    // Any result but SUCCESS fails the group.
    if (parser.parse() != IlsScriptParser.SUCCESS)
      throw new InstallException(myGetMessage("FileGroup.ScriptFailed", getName(), script));
    return 0;
  }
}
