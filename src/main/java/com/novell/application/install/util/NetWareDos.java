package com.novell.application.install.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The DOS partition of a server: its files and folders by DOS path ("C:\\NWSERVER\\STARTUP.NCF"),
 * reached through the server's agent with the DOS calls of RemoteNLMProxy.
 */
public class NetWareDos
{
  /** The most bytes that one DOS write sends, as much as one DOS read brings. */
  private static final int BUFFER_SIZE = 0xfde8;

  RemoteNLMProxy proxy;

  public NetWareDos(String server) throws InstallException
  {
    proxy = new RemoteNLMProxy(server);
  }

  /** True when fileName is in the folder path; an empty fileName asks for the folder itself. */
  public boolean doesFileExist(String path, String fileName)
  {
    return proxy.doesDosFileExist(path, fileName);
  }

  /** The first bytes of the module at path, which hold its version; null when it cannot be read. */
  public byte[] getDOSnlmVersionBuffer(String path)
  {
    RemoteResponse response = proxy.getDOSnlmVersionBuffer(path);
    // The data is used only when both the provider and the system return 0.
    if (response == null || response.providerCode != 0 || response.sysCode != 0)
      return null;
    return response.response;
  }

  public boolean remoteDOSIsContainer(String path)
  {
    return proxy.isADirectory(path);
  }

  /** The names in the folder path; null when it cannot be listed. */
  public Enumeration remoteDOSList(String path)
  {
    Vector names = proxy.getDOSFileList2(path);
    return names == null ? null : names.elements();
  }

  public boolean remoteDOSUnlinkFile(String path)
  {
    return proxy.unlinkDOSFile(path);
  }

  /** Makes the folder path with the folders above it; true when it is there. */
  public boolean remoteDOScreateDir(String path)
  {
    return proxy.makeDOSDirectory(path);
  }

  /** The bytes of the file at path; null when it cannot be opened or read. */
  byte[] readFile(String path)
  {
    if (proxy.dosOpen(path, true) != 0)
      return null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    RemoteResponse response = new RemoteResponse();
    byte[] buf;
    // dosRead returns null at the end and on failure. providerCode tells the two apart: 0 means
    // the whole file was read.
    while ((buf = proxy.dosRead(response)) != null)
      bytes.write(buf, 0, buf.length);
    // Closed whatever the reads returned, because the open succeeded.
    proxy.dosClose(true);
    return response.providerCode == 0 ? bytes.toByteArray() : null;
  }

  /** Writes data as the file at path, made anew; false when that fails. */
  boolean writeFile(String path, byte[] data)
  {
    if (proxy.dosOpen(path, false) != 0)
      return false;
    int rc = 0;
    // Sent in pieces of at most BUFFER_SIZE, so 140000 bytes go as 65000, 65000 and 10000. The
    // loop stops at the first failed write. Empty data leaves an empty file.
    for (int i = 0; i < data.length && rc == 0; i += BUFFER_SIZE)
      rc = proxy.dosWrite(Arrays.copyOfRange(data, i, Math.min(data.length, i + BUFFER_SIZE)));
    // The file is closed even after a failed write, and both the writes and the close must
    // succeed.
    return proxy.dosClose(false) == 0 && rc == 0;
  }
}
