/*
 * Stand-in: not the vendor's code. Stands in for a file or folder on a server's volume
 * (Servers/<server>/FileSystem/<volume>/<path>), kept in the local folder that the setting gives
 * the volume (made when first used). Names are matched without regard to case, as on the server;
 * "/" and "\" both separate them; ".." is refused. Every call fails while the server's agent is
 * down. As a context it looks up and lists files and creates and removes folders; its other public
 * methods are the file API of the server file location. File attribute bits: 1 may be read,
 * 4 may be written. A read-only file can be neither written nor renamed, as on the server (whatever
 * user runs this).
 */
package com.novell.service.nw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import com.novell.service.standin.Agent;
import com.novell.service.standin.StandIn;
import com.novell.service.standin.StandInContext;

public class NetWareFile extends StandInContext
{
  private final String server, volume, path;

  /** The file or folder at path ("" for the volume) on a volume of a server that the setting has. */
  public NetWareFile(String server, String volume, String path) throws NamingException
  {
    this.server = StandIn.server(server);
    this.volume = volume.replaceFirst(":$", "");
    this.path = path == null ? "" : path.replace('\\', '/');
    File root = StandIn.volume(server, this.volume);
    if (root == null || !(root.isDirectory() || root.mkdirs()))
      throw new NameNotFoundException("no volume " + volume + " on server " + server);
  }

  /** The local file of a path on the volume. */
  private File file(String path) throws IOException
  {
    if (!Agent.forServer(server).isUp())
      throw new IOException("server " + server + " does not answer");
    File f = StandIn.volume(server, volume);
    for (String p : path.replace('\\', '/').split("/"))
    {
      if (p.equals(".."))
        throw new IOException("no path " + path + " on a volume");
      if (p.isEmpty() || p.equals("."))
        continue;
      File g = new File(f, p);
      String[] names = f.list();
      if (!g.exists() && names != null)
        for (String n : names)
          if (n.equalsIgnoreCase(p))
            g = new File(f, n);
      f = g;
    }
    return f;
  }

  public boolean exists() throws IOException
  {
    return file(path).exists();
  }

  public boolean isDirectory() throws IOException
  {
    return file(path).isDirectory();
  }

  /** The names in this folder, or null when it is none. */
  public String[] list() throws IOException
  {
    return file(path).list();
  }

  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(file(path));
  }

  /** Writes the file anew; its folder must exist. */
  public OutputStream getOutputStream() throws IOException
  {
    if (file(path).exists() && Agent.readOnly(file(path)))
      throw new IOException(path + " is read-only");
    return new FileOutputStream(file(path));
  }

  /** Deletes the file or empty folder. */
  public boolean delete() throws IOException
  {
    return file(path).delete();
  }

  public boolean mkdirs() throws IOException
  {
    return file(path).mkdirs();
  }

  /** Moves this to another path of the same volume; false when that exists. */
  public boolean renameTo(String newPath) throws IOException
  {
    File to = file(newPath);
    return !to.exists() && !Agent.readOnly(file(path)) && file(path).renameTo(to);
  }

  public BitSet getFileAttributes() throws IOException
  {
    File f = file(path);
    BitSet bits = new BitSet();
    bits.set(1, f.canRead());
    bits.set(4, !Agent.readOnly(f));
    return bits;
  }

  public boolean setFileAttributes(BitSet bits) throws IOException
  {
    File f = file(path);
    return f.setReadable(bits.get(1)) & f.setWritable(bits.get(4));
  }

  public long lastModified() throws IOException
  {
    return file(path).lastModified();
  }

  public boolean setLastModified(long time) throws IOException
  {
    return file(path).setLastModified(time);
  }

  private NetWareFile child(String name) throws NamingException
  {
    return new NetWareFile(server, volume, path + "/" + name);
  }

  private static NamingException naming(IOException e)
  {
    NamingException n = new NamingException(e.getMessage());
    n.setRootCause(e);
    return n;
  }

  public Object lookup(String name) throws NamingException
  {
    NetWareFile f = child(name);
    try
    {
      if (f.exists())
        return f;
    }
    catch (IOException e)
    {
      throw naming(e);
    }
    throw new NameNotFoundException("no file " + f.path + " on " + server + "/" + volume);
  }

  public NamingEnumeration<NameClassPair> list(String name) throws NamingException
  {
    String[] names;
    try
    {
      names = child(name).list();
    }
    catch (IOException e)
    {
      throw naming(e);
    }
    if (names == null)
      throw new NotContextException("no folder " + name + " in " + path + " on " + server + "/" + volume);
    List<NameClassPair> l = new ArrayList<NameClassPair>();
    for (String n : names)
      l.add(new NameClassPair(n, NetWareFile.class.getName()));
    return items(l);
  }

  public Context createSubcontext(String name) throws NamingException
  {
    NetWareFile f = child(name);
    try
    {
      if (f.exists())
        throw new NameAlreadyBoundException(f.path + " exists on " + server + "/" + volume);
      if (!f.file(f.path).mkdir())
        throw new NamingException("cannot make folder " + f.path + " on " + server + "/" + volume);
    }
    catch (IOException e)
    {
      throw naming(e);
    }
    return f;
  }

  public void destroySubcontext(String name) throws NamingException
  {
    try
    {
      File f = file(path + "/" + name);
      String[] names = f.list();
      if (f.exists() && names == null)
        throw new NotContextException(name + " is not a folder");
      if (names != null && names.length > 0)
        throw new ContextNotEmptyException(name + " is not empty");
      if (f.exists() && !f.delete())
        throw new NamingException("cannot remove folder " + name);
    }
    catch (IOException e)
    {
      throw naming(e);
    }
  }
}
