package com.novell.application.install.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A place that holds files: a local folder (a plain path or a file:/// path), or a folder on a server
 * or in the directory tree (netware://..., Servers/...). Local paths are handled here; every member
 * hands a server or tree path to currentFileLocationImpl, the NSIFileLocationImpl that setPath makes
 * for it. A file name of "" stands for the location itself. File attributes are the bits that
 * NINativeRoutines uses for a file of this machine.
 */
public class FileLocation implements Browsable, Serializable
{
  /** The implementation for a server or tree path; null for a local path. */
  protected transient Object currentFileLocationImpl;
  /**
   * These fields are transient. A deserialized location has no prompters, so its validate returns
   * false at once when the folder is missing.
   */
  protected transient Qualifier fileQualifier;
  protected transient AuthenticationPrompter authenticationPrompter;
  protected transient MenuPrompter menuprompter;
  transient DiskPrompter diskPrompter;

  String path;
  // The login that a server or tree path uses, kept for its implementation.
  String tree;
  String user;
  String userContext;
  String password;
  String domainName;
  int domainType;
  /**
   * Both default to true. LoginPrompter only passes them on when they are false.
   */
  boolean allowEditTreeName = true;
  boolean allowEditDomainType = true;

  public FileLocation()
  {
    this(null);
  }

  public FileLocation(String path)
  {
    this(path, null, null);
  }

  public FileLocation(String path, AuthenticationPrompter authenticationPrompter, DiskPrompter diskPrompter)
  {
    this(path, authenticationPrompter, diskPrompter, null, null);
  }

  public FileLocation(String path, AuthenticationPrompter authenticationPrompter, DiskPrompter diskPrompter,
                      MenuPrompter menuPrompter, Qualifier qualifier)
  {
    this.authenticationPrompter = authenticationPrompter;
    this.diskPrompter = diskPrompter;
    this.menuprompter = menuPrompter;
    this.fileQualifier = qualifier;
    // The prompters are set first, so they are in place before setPath makes an implementation
    // with this location.
    setPath(path);
  }

  /** True for the paths that the server implementation handles. */
  static boolean isServerPath(String path)
  {
    // Both prefixes are 8 characters and case is ignored, so "SERVERS/x" matches. A path shorter
    // than 8 never does.
    return path != null && (path.regionMatches(true, 0, "netware:", 0, 8) || path.regionMatches(true, 0, "Servers/", 0, 8));
  }

  /** The implementation for a server or tree path, or null for a local path. */
  private NSIFileLocationImpl server()
  {
    // The path is checked on every call, so a local path never reaches an implementation left in
    // the field.
    if (!isServerPath(path))
      return null;
    return (NSIFileLocationImpl) currentFileLocationImpl;
  }

  /**
   * An implementation made earlier is kept while the path stays a server path, so its connection
   * state survives a path change.
   */
  private void chooseImplementation()
  {
    if (!isServerPath(path))
      currentFileLocationImpl = null;
    else if (currentFileLocationImpl == null)
      currentFileLocationImpl = new NSIFileLocationImpl(this);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The implementation is transient and so null after reading. It is made again here from the
    // restored path.
    chooseImplementation();
  }

  public String getPath()
  {
    return path;
  }

  public void setPath(String path)
  {
    this.path = path;
    chooseImplementation();
  }

  /** The local path as this machine names it: without a file: prefix. */
  public String getLocalPath()
  {
    if (server() != null)
      return server().getLocalPath();
    String p = path;
    if (p != null && p.regionMatches(true, 0, "file:", 0, 5))
    {
      p = p.substring(5);
      while (p.startsWith("//"))
        p = p.substring(1);
      if (p.length() > 2 && p.charAt(2) == ':')
        p = p.substring(1);
    }
    return p;
  }

  /** The full path of the location itself, as its implementation names it. */
  public String getImplPath()
  {
    if (server() != null)
      return server().getImplPath();
    return file("").getAbsolutePath();
  }

  private File file(String name)
  {
    String p = getLocalPath();
    // A null path becomes empty, so that no File is made from null.
    if (p == null)
      p = "";
    // A null or empty name means the location's own folder.
    return name == null || name.equals("") ? new File(p) : new File(p, name);
  }

  public char getPathSeparator()
  {
    if (server() != null)
      return server().getPathSeparator();
    return File.separatorChar;
  }

  /** The server the location is on; none for a local path. */
  public String getServer()
  {
    if (server() != null)
      return server().getServer();
    return null;
  }

  public String getServerName()
  {
    return getServer();
  }

  public String getMediaVolumeName()
  {
    if (server() != null)
      return server().getMediaVolumeName();
    return null;
  }

  /** The media is named by the path it is expected at. */
  public String getMediaDescription()
  {
    return getPath();
  }

  /** A local path needs no login. */
  public boolean validateAuthentication(boolean silentMode) throws InstallException
  {
    if (server() != null)
      return server().validateAuthentication(silentMode);
    return true;
  }

  public boolean checkMedia() throws InstallException
  {
    return isContainer();
  }

  /**
   * Makes sure the location is there: with createDir a missing folder is made (an InstallException
   * when it cannot be); else, with prompt and a DiskPrompter, the user is asked for the media until
   * it is there or the user cancels. False when the location is not there.
   */
  public boolean validate(boolean prompt, boolean createDir) throws InstallException
  {
    if (server() != null)
      return server().validate(prompt, createDir);
    // An empty path is refused rather than being checked as some folder.
    if (path == null || path.equals(""))
      throw new InstallException("No path given for the location");
    // mkdirs also makes missing parent folders. It runs only when the folder is missing.
    if (createDir && !file("").exists() && !file("").mkdirs())
      throw new InstallException("Cannot create the folder " + getImplPath());
    // The file is built again on each pass because the media dialog may change the path. There is
    // no limit on attempts; only the folder appearing or a cancel ends the loop.
    while (!file("").exists())
    {
      if (!prompt || diskPrompter == null || !diskPrompter.prompt(this))
        return false;
    }
    return true;
  }

  /** The elements of the path, from the top. */
  public String[] parse() throws InstallException
  {
    // A server path is split as it is. A local path is split without its file: prefix.
    String p = server() != null ? path : getLocalPath();
    // Splits on either slash and drops empty elements, so "/a//b\c" gives a, b, c. A null path
    // gives no elements.
    String[] all = p == null ? new String[0] : p.split("[/\\\\]");
    Vector parts = new Vector();
    for (int i = 0; i < all.length; i++)
      if (!all[i].equals(""))
        parts.add(all[i]);
    return (String[]) parts.toArray(new String[parts.size()]);
  }

  /** The names in the location's folder, sorted. */
  public Enumeration list() throws InstallException
  {
    if (server() != null)
      return server().list();
    String[] names = file("").list();
    // File.list gives null when the path is not a folder or cannot be read.
    if (names == null)
      throw new InstallException("Cannot list the folder " + getImplPath());
    // Sorted, so the order does not depend on the file system.
    Arrays.sort(names);
    return new Vector(Arrays.asList(names)).elements();
  }

  public boolean isContainer() throws InstallException
  {
    return isContainer("");
  }

  public boolean isContainer(String name) throws InstallException
  {
    if (server() != null)
      return server().isContainer(name);
    return file(name).isDirectory();
  }

  /** "Directory" or "File", or null when nothing of that name is there. */
  public String getType(String name) throws InstallException
  {
    if (server() != null)
      return server().getType(name);
    File f = file(name);
    // The folder test comes first because exists is also true for a folder.
    return f.isDirectory() ? "Directory" : f.exists() ? "File" : null;
  }

  public boolean fileExists(String name) throws InstallException
  {
    if (server() != null)
      return server().fileExists(name);
    return file(name).exists();
  }

  /** The file's content, or null when it cannot be opened. */
  public InputStream getInputStream(String name) throws InstallException
  {
    if (server() != null)
      return server().getInputStream(name);
    try
    {
      return new FileInputStream(file(name));
    }
    catch (IOException e)
    {
      // A missing or unreadable file gives null, not an exception. Callers must check for it.
      return null;
    }
  }

  /** A stream that writes the file anew, or null when it cannot be opened. */
  public OutputStream getOutputStream(String name) throws InstallException
  {
    if (server() != null)
      return server().getOutputStream(name);
    try
    {
      // An existing file is cut to nothing first.
      return new FileOutputStream(file(name));
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public StreamMetaData getStreamMetaData(String name) throws InstallException
  {
    if (server() != null)
      return server().getStreamMetaData(name);
    File f = file(name);
    if (!f.exists())
      throw new InstallException("File not found: " + f.getPath());
    // lastModified gives 0 when the time cannot be read, so such a file shows 1970.
    return new StreamMetaData(new NINativeRoutines().getStreamAttributes(f.getPath()), new Date(f.lastModified()));
  }

  /** Sets the file's attributes and date where data holds them (a date before 1970 is left out). */
  public void setStreamMetaData(String name, StreamMetaData data) throws InstallException
  {
    if (server() != null)
    {
      server().setStreamMetaData(name, data);
      return;
    }
    File f = file(name);
    if (!f.exists())
      throw new InstallException("File not found: " + f.getPath());
    Date date = data.getStreamDateAndTime();
    // File.setLastModified throws on a negative time, so dates before 1970 are skipped rather than
    // passed on.
    if (date != null && date.getTime() >= 0 && !f.setLastModified(date.getTime()))
      throw new InstallException("Cannot set the date of " + f.getPath());
    // Null attributes leave the file's attributes as they are.
    if (data.getStreamAttributes() != null)
      new NINativeRoutines().setStreamAttributes(f.getPath(), data.getStreamAttributes());
  }

  public BitSet getStreamAttributes(String name) throws InstallException
  {
    return getStreamMetaData(name).getStreamAttributes();
  }

  public void setStreamAttributes(String name, BitSet attrs) throws InstallException
  {
    // A null date means only the attributes change.
    setStreamMetaData(name, new StreamMetaData(attrs, null));
  }

  /** Deletes the file or empty folder of that name; "" deletes the location's own folder. */
  public void delete(String name) throws InstallException
  {
    if (server() != null)
    {
      server().delete(name);
      return;
    }
    // File.delete fails on a folder that still holds entries.
    if (!file(name).delete())
      throw new InstallException("Cannot delete " + file(name).getPath());
  }

  /** Deletes the file of that name; a folder is not a file. */
  public void unlink(String name) throws InstallException
  {
    // Checked first, so a folder is never removed here. A missing name goes on to delete, which
    // throws.
    if (isContainer(name))
      throw new InstallException("Not a file: " + name);
    delete(name);
  }

  public void rename(String from, String to) throws InstallException
  {
    if (server() != null)
    {
      server().rename(from, to);
      return;
    }
    // The new name is taken in the same folder. renameTo can fail, for example across file
    // systems, and that failure is reported only as false.
    if (!file(from).renameTo(file(to)))
      throw new InstallException("Cannot rename " + file(from).getPath() + " to " + to);
  }

  /**
   * Sets the state the implementation keeps (its connection) to bits, so that the next validate
   * starts from it; a local path keeps no state, as validate looks at the folder each time.
   */
  public void reset(BitSet bits)
  {
    if (server() != null)
      server().reset(bits);
  }

  public String getTree()
  {
    return tree;
  }

  public void setTree(String tree)
  {
    this.tree = tree;
  }

  /** The tree the location is in, as set or as its implementation found it. */
  public String getTreeName()
  {
    return tree;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getUserContext()
  {
    return userContext;
  }

  public void setUserContext(String ctx)
  {
    this.userContext = ctx;
  }

  public void setPassword(String pw)
  {
    this.password = pw;
  }

  public void setDomainType(int type)
  {
    this.domainType = type;
  }

  public void setDomainName(String name)
  {
    this.domainName = name;
  }

  public void setAllowEditTreeName(boolean b)
  {
    this.allowEditTreeName = b;
  }

  public void setAllowEditDomainType(boolean b)
  {
    this.allowEditDomainType = b;
  }
}
