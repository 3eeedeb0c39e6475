package com.novell.application.install.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * A configuration file of this machine or of a server volume (a netware://Servers/... path), read
 * into the editor's lines. A file that is already open is not read again: open hands out the same
 * editor from CFList and counts its users; each close writes the file, and the last one drops the
 * editor from CFList.
 */
public class ConfigFile extends ConfigFileEditor
{
  /**
   * Opens the file fileName of the folder path. With create the editor starts with no lines, so the
   * file is written anew; else it holds the file's lines (none when the file is not there yet).
   * Null when the file or its server cannot be read.
   */
  public static ConfigFile open(String path, String fileName, boolean create)
  {
    // An editor that is already open on the file is shared, and create is then ignored: its lines
    // are not cleared.
    ConfigFile cf = reuse(null, path, fileName);
    if (cf != null)
      return cf;
    cf = new ConfigFile();
    // read enters the editor in CFList only when it succeeds, so a failed open leaves no entry.
    if (cf.read(path, fileName, create) != 0)
      return null;
    return cf;
  }

  /** Opens fileName in the folder path ("SYS:\\ETC") of the server named drive. */
  public static ConfigFile open(String drive, String path, String fileName, boolean create)
  {
    return open(buildRemotePath(drive, path), fileName, create);
  }

  public int getLineCount()
  {
    return lineVec.size();
  }

  /**
   * Inserts aLine after the first line that holds afterStr (compared as search does); BEGIN puts it
   * first, MIDDLE in the middle and END last. -1 when no line holds afterStr.
   */
  public int insertLine(String aLine, String afterStr)
  {
    int line;
    // afterStr must not be null. BEGIN, MIDDLE and END are matched by equals, so those exact words
    // cannot be searched for. MIDDLE with 5 lines inserts at index 2.
    if (afterStr.equals(BEGIN))
      line = 0;
    else if (afterStr.equals(MIDDLE))
      line = lineVec.size() / 2;
    else if (afterStr.equals(END))
      line = lineVec.size();
    else if ((line = search(afterStr)) == -1)
      return -1;
    else
      line++;
    return insertLine(aLine, line);
  }

  /** The server of a DOS partition file; none for a file of this machine or of a volume. */
  String getDosServer()
  {
    return null;
  }

  /** The open editor of CFList on that file, with one more user; null when there is none. */
  static ConfigFile reuse(String dosServer, String path, String fileName)
  {
    // CFList is made on first use.
    if (CFList == null)
      CFList = new Vector();
    for (int i = 0; i < CFList.size(); i++)
    {
      ConfigFile cf = (ConfigFile) CFList.elementAt(i);
      String server = cf.getDosServer();
      // The DOS server must match too, so the same path on two servers' partitions, or on a
      // partition and on this machine, gets two editors.
      if ((server == null ? dosServer == null : server.equalsIgnoreCase(dosServer))
          && cf.doPathsMatch(cf.configPath, path) && cf.configFileName.equalsIgnoreCase(fileName))
      {
        // Each reuse adds a user, and each close must be matched to one.
        cf.useCount++;
        return cf;
      }
    }
    return null;
  }

  /** Reads the file's lines (unless create) and enters the editor in CFList; -1 when it cannot be read. */
  int read(String path, String fileName, boolean create)
  {
    configPath = path;
    configFileName = fileName;
    lineVec = new Vector();
    try
    {
      if (!create)
        readLines();
    }
    catch (Exception e)
    {
      System.out.println("ConfigFile.open:Unable to read " + fileName + " at path " + path + ": " + e);
      return -1;
    }
    // A copy of the lines as read, taken before any edit.
    orgVec = (Vector) lineVec.clone();
    useCount = 1;
    // Entered only after a successful read.
    CFList.addElement(this);
    return 0;
  }

  /** Reads the lines of the file, if it is there. */
  void readLines() throws Exception
  {
    Reader in = null;
    // A server volume path is read through a FileLocation, and any other path as a local file. A
    // missing local file gives no lines.
    if (configPath.startsWith("netware://"))
      in = remoteReader();
    else if (new File(configPath, configFileName).exists())
      in = new FileReader(new File(configPath, configFileName));
    if (in != null)
      addLines(in);
  }

  /** Adds the text's lines to the editor and closes it. */
  void addLines(Reader text) throws IOException
  {
    BufferedReader br = new BufferedReader(text);
    try
    {
      String line;
      while ((line = br.readLine()) != null)
        lineVec.addElement(line);
    }
    finally
    {
      br.close();
    }
  }

  /** The file on its server volume, reached with the login that remoteFlush uses; null when it is not there. */
  private Reader remoteReader() throws InstallException
  {
    AuthenticationSession authSession = new AuthenticationSession();
    authSession.setLoginDescription(myGetMessage("RemoteNLMProxy.srcDescription", configPath));
    authSession.setServerName(getServerNameFromPath(configPath));
    authSession.setDomainType(1);
    authSession.setPromptFlag(false);
    FileLocation remoteLocation = new FileLocation(configPath, new LoginPrompter(authSession), new DiskPrompter());
    // An unreachable folder fails the open, while a missing file only gives no lines.
    if (!remoteLocation.validate(false, false))
      throw new InstallException("Cannot reach " + configPath);
    if (!remoteLocation.fileExists(configFileName))
      return null;
    InputStream in = remoteLocation.getInputStream(configFileName);
    if (in == null)
      throw new InstallException("Cannot open " + configFileName);
    // Local and remote files are both read with the platform's default charset.
    return new InputStreamReader(in);
  }
}
