package com.novell.application.install.util;

import java.io.StringReader;
import java.util.BitSet;

/**
 * A configuration file on the DOS partition of a server (path "C:\\NWSERVER"), read and written back
 * through the server's agent. Like a ConfigFile it is shared while open, and flush keeps the old file
 * with the backup extension; the lines are written with DOS line ends.
 */
public class NetWareDosConfigFile extends ConfigFile
{
  private String server;
  private NetWareDos dos;

  /** Opens fileName in the DOS folder path of server; null when the server or the file cannot be read. */
  public static NetWareDosConfigFile netWareDosOpen(String server, String path, String fileName)
  {
    // If the file (same server, folder and name) is already open, it is shared, not read again.
    NetWareDosConfigFile cf = (NetWareDosConfigFile) reuse(server, path, fileName);
    if (cf != null)
      return cf;
    cf = new NetWareDosConfigFile();
    cf.server = server;
    try
    {
      cf.dos = new NetWareDos(server);
    }
    catch (InstallException e)
    {
      System.out.println("NetWareDosConfigFile.netWareDosOpen:" + e.getMessage());
      return null;
    }
    if (cf.read(path, fileName, false) != 0)
      return null;
    return cf;
  }

  String getDosServer()
  {
    return server;
  }

  /** Reads the lines of the file, if it is there. */
  void readLines() throws Exception
  {
    if (!dos.doesFileExist(configPath, configFileName))
      return;
    byte[] text = dos.readFile(fullName(configFileName));
    if (text == null)
      throw new InstallException("Cannot read " + fullName(configFileName) + " on " + server);
    // Bytes are decoded with the platform's default charset, and flush encodes the same way.
    addLines(new StringReader(new String(text)));
  }

  /** Writes the lines back, the old file renamed with the backup extension; its attributes are kept. */
  public int flush()
  {
    String file = fullName(configFileName);
    BitSet attrs = null;
    if (dos.doesFileExist(configPath, configFileName))
    {
      attrs = dos.proxy.getFileAttributes(file);
      int i = configFileName.lastIndexOf(".");
      // "STARTUP.NCF" with extension "BAK" gives "STARTUP.BAK". A name without a dot gets one:
      // "AUTOEXEC" gives "AUTOEXEC.BAK".
      String backup = (i == -1 ? configFileName + "." : configFileName.substring(0, i + 1)) + backupExtension;
      // Any older backup is removed first, so the rename does not hit an existing name.
      if (dos.doesFileExist(configPath, backup))
        dos.remoteDOSUnlinkFile(fullName(backup));
      dos.proxy.renameDOSFile(file, backup);
    }
    StringBuffer text = new StringBuffer();
    for (int j = 0; j < lineVec.size(); j++)
    {
      String line = (String) lineVec.elementAt(j);
      // Null lines are left out. A line that already ends in "\r\n" does not get a second one.
      if (line != null)
        text.append(line).append(line.endsWith("\r\n") ? "" : "\r\n");
    }
    // If the write fails, the old file stays under its backup name.
    if (!dos.writeFile(file, text.toString().getBytes()))
      return -1;
    if (attrs != null && attrs.get(1))
      dos.proxy.setFileAttributes(file, attrs);
    return 0;
  }

  private String fullName(String fileName)
  {
    // A trailing backslash is not doubled, so "C:\\NWSERVER\\" and "C:\\NWSERVER" give the same
    // names.
    return configPath + (configPath.endsWith("\\") ? "" : "\\") + fileName;
  }
}
