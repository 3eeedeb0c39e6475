package com.novell.application.install.util;

import com.novell.service.nw.NetWareFile;
import com.novell.service.session.Session;
import com.novell.service.session.SessionEnv;
import com.novell.service.session.SessionManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The implementation of a FileLocation for server and tree paths:
 * [netware://]Servers/<server>/FileSystem/<volume>/<path> through the servers' JNDI factory, and
 * netware://Trees/<tree>/<context> through the tree's, where the context is dotted
 * (Sales.Acme) or given from the top down (Acme/Sales). It also keeps which trees and servers are
 * logged in: a location whose domain is not asks its AuthenticationPrompter.
 */
public class NSIFileLocationImpl
{
  /**
   * The factory for server paths. validate looks up Servers/<server> in its initial context, which
   * is made with no provider URL.
   */
  static final String SERVER_FACTORY = "com.novell.service.nw.NetWareInitialContextFactory";
  /**
   * The factory for tree paths. The tree's name is passed to it as the provider URL.
   */
  static final String TREE_FACTORY = "com.novell.service.nds.naming.NdsInitialContextFactory";
  /**
   * Object classes that isContainer counts as containers. The class must match exactly, so case
   * matters.
   */
  private static final String[] CONTAINERS = {"Tree Root", "Country", "Locality", "Organization",
                                              "Organizational Unit", "Volume"};
  // The state bit that says the location was found and its domain logged in.
  private static final int VALIDATED = 0;
  /**
   * Names are kept trimmed and upper-cased, so " nw1" and "NW1" are one domain. The table is
   * static, so a login counts for every location in the run.
   */
  private static Hashtable domains = new Hashtable();

  private FileLocation owner;
  private BitSet state = new BitSet();

  public NSIFileLocationImpl(FileLocation owner)
  {
    this.owner = owner;
  }

  public static void setDomain(String domain)
  {
    // Given one argument, the domain is marked as logged in.
    setDomain(domain, true);
  }

  /** Records whether the tree or server of that name is logged in. */
  public static void setDomain(String domain, boolean isAuth)
  {
    if (domain != null)
      domains.put(domain.trim().toUpperCase(), Boolean.valueOf(isAuth));
  }

  static boolean isDomainAuthenticated(String domain)
  {
    // A null name, or one never set, counts as not logged in.
    return domain != null && Boolean.TRUE.equals(domains.get(domain.trim().toUpperCase()));
  }

  /** The path's parts below netware://, for example {Servers, NW1, FileSystem, sys, dir}. */
  static String[] parts(String path)
  {
    String p = path.replace('\\', '/');
    if (p.regionMatches(true, 0, "netware:", 0, 8))
      p = p.substring(8);
    Vector v = new Vector();
    String[] all = p.split("/");
    for (int i = 0; i < all.length; i++)
      if (!all[i].equals(""))
        v.add(all[i]);
    return (String[]) v.toArray(new String[v.size()]);
  }

  private String[] parts()
  {
    return parts(owner.path);
  }

  private boolean isTree()
  {
    String[] p = parts();
    return p.length > 0 && p[0].equalsIgnoreCase("Trees");
  }

  private String part(int i)
  {
    String[] p = parts();
    // Returns null past the end, which is how a missing server, volume or tree shows.
    return p.length > i ? p[i] : null;
  }

  /** The path below the volume, or below the tree for a tree path, with name added. */
  private String below(int from, String name)
  {
    // For Servers/NW1/FileSystem/sys/dir, below(4, "a\\b") gives "dir/a/b"; with no name it gives
    // "dir".
    String[] p = parts();
    StringBuffer b = new StringBuffer();
    for (int i = from; i < p.length; i++)
      b.append(b.length() > 0 ? "/" : "").append(p[i]);
    if (name != null && !name.equals(""))
      b.append(b.length() > 0 ? "/" : "").append(name.replace('\\', '/'));
    return b.toString();
  }

  static Hashtable environment(String factory, String providerUrl)
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
    if (providerUrl != null)
      env.put(Context.PROVIDER_URL, providerUrl);
    return env;
  }

  /** A server path names a server and a volume, or the server's FileSystem; a tree path a tree. */
  private void checkPath() throws InstallException
  {
    String[] p = parts();
    // && binds tighter than ||. A tree path needs only Trees and a name; a server path needs
    // Servers, a name and FileSystem.
    if (p.length < 2 || !(isTree() || p[0].equalsIgnoreCase("Servers") && p.length >= 3
                          && p[2].equalsIgnoreCase("FileSystem")))
      throw new InstallException("Not a server volume or tree path: " + owner.path);
  }

  private NetWareFile file(String name) throws InstallException
  {
    checkPath();
    // Tree paths and the bare FileSystem have no volume, so they name no file.
    if (isTree() || part(3) == null)
      throw new InstallException("Not a file in a volume: " + owner.path);
    try
    {
      return new NetWareFile(part(1), part(3), below(4, name));
    }
    catch (NamingException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  /** The dotted name of the tree object that the path and name give. */
  static String treeName(String[] p, int from, String name)
  {
    String dn = "";
    // Math.min stops a start past the end from failing; the list is then empty.
    Vector v = new Vector(Arrays.asList(p).subList(Math.min(from, p.length), p.length));
    if (name != null && !name.equals(""))
      v.addAll(Arrays.asList(parts(name)));
    // The parts run top down, but the dotted name runs leaf first: {Acme, Sales} with name "Dev"
    // gives "Dev.Sales.Acme".
    for (int i = 0; i < v.size(); i++)
      dn = dn.equals("") ? (String) v.get(i) : v.get(i) + "." + dn;
    return dn;
  }

  static DirContext tree(String treeName) throws NamingException
  {
    return new InitialDirContext(environment(TREE_FACTORY, treeName));
  }

  /** The object class of the tree object, or null when there is none of that name. */
  private String objectClass(String name) throws InstallException
  {
    checkPath();
    try
    {
      Attribute a = tree(part(1)).getAttributes(treeName(parts(), 2, name), new String[] {"Object Class"})
                    .get("Object Class");
      // Only one value of the attribute is returned.
      return a == null ? null : a.get().toString();
    }
    catch (NameNotFoundException e)
    {
      // A missing object counts as an answer, not a failure; fileExists and getType depend on
      // that.
      return null;
    }
    catch (NamingException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  /** The tree the server is in, from its session; null when it is in none. */
  private static String treeOfServer(String server)
  {
    try
    {
      // Any failure gives null, including a server that cannot be reached. Then only the server's
      // own login is checked.
      SessionEnv env = new SessionEnv();
      env.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
      Session s = SessionManagerFactory.getSessionManager(env).getSessionTop(server);
      return (String) s.getAttributes(new String[] {"CONN_TREE_NAME"}).getValue("CONN_TREE_NAME");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * The server or tree must be there and its domain logged in; then, with createDir, a missing
   * folder (or container) is made. False when the location is not there.
   */
  public boolean validate(boolean prompt, boolean createDir) throws InstallException
  {
    checkPath();
    // The found-and-logged-in check runs only once. Later calls skip it until reset clears the
    // bit.
    if (!state.get(VALIDATED))
    {
      try
      {
        // Making the tree's context, or looking up the server, is the test that it exists. A
        // failure returns false without prompting.
        if (isTree())
          tree(part(1));
        else
          new InitialDirContext(environment(SERVER_FACTORY, null)).lookup("Servers/" + part(1));
      }
      catch (NamingException e)
      {
        return false;
      }
      // A tree already set on the owner is kept.
      if (owner.tree == null)
        owner.tree = isTree() ? part(1) : treeOfServer(part(1));
      // When prompt is false, the check is silent and no prompter is asked.
      if (!validateAuthentication(!prompt))
        return false;
      state.set(VALIDATED);
    }
    // The server's FileSystem, above its volumes, is there with the server.
    boolean fileSystem = !isTree() && part(3) == null;
    // Skipped for the FileSystem itself, since file("") would throw there.
    if (createDir && !fileSystem && !fileExists(""))
    {
      // With no name given, the container made is the location's own.
      if (isTree())
        createContainer(null, null);
      else if (!mkdirs(file("")))
        throw new InstallException("Cannot create the folder " + getImplPath());
    }
    return fileSystem || fileExists("");
  }

  private static boolean mkdirs(NetWareFile f) throws InstallException
  {
    try
    {
      return f.mkdirs();
    }
    catch (IOException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  /** True when the tree or the server (or the server's tree) is logged in, or the prompter logs in. */
  public boolean validateAuthentication(boolean silentMode) throws InstallException
  {
    checkPath();
    // treeOfServer is asked only when the server's own name is not logged in.
    if (isDomainAuthenticated(part(1)) || !isTree() && isDomainAuthenticated(treeOfServer(part(1))))
      return true;
    if (silentMode || owner.authenticationPrompter == null)
      return false;
    return owner.authenticationPrompter.prompt(owner);
  }

  public Enumeration list() throws InstallException
  {
    Vector names = new Vector();
    if (isTree())
    {
      try
      {
        // The names come back relative to the location's container.
        NamingEnumeration e = tree(part(1)).list(treeName(parts(), 2, null));
        while (e.hasMore())
          names.add(((NameClassPair) e.next()).getName());
      }
      catch (NamingException e)
      {
        throw new InstallException(e.getMessage());
      }
    }
    else
    {
      String[] all;
      try
      {
        all = file("").list();
      }
      catch (IOException e)
      {
        throw new InstallException(e.getMessage());
      }
      if (all == null)
        throw new InstallException("Cannot list the folder " + getImplPath());
      names.addAll(Arrays.asList(all));
    }
    // Sorted as Strings, so upper case comes before lower case.
    java.util.Collections.sort(names);
    return names.elements();
  }

  public boolean isContainer(String name) throws InstallException
  {
    // The class must be one of CONTAINERS. A missing object is not a container.
    if (isTree())
      return Arrays.asList(CONTAINERS).contains(objectClass(name));
    try
    {
      return file(name).isDirectory();
    }
    catch (IOException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  /** A tree object's class; "Directory" or "File" on a volume; null when nothing is there. */
  public String getType(String name) throws InstallException
  {
    if (isTree())
      return objectClass(name);
    if (!fileExists(name))
      return null;
    return isContainer(name) ? "Directory" : "File";
  }

  public boolean fileExists(String name) throws InstallException
  {
    if (isTree())
      return objectClass(name) != null;
    try
    {
      return file(name).exists();
    }
    catch (IOException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  public InputStream getInputStream(String name) throws InstallException
  {
    try
    {
      return file(name).getInputStream();
    }
    catch (IOException e)
    {
      // Returns null when the stream cannot be opened, but a bad path still throws. Callers must
      // test for null.
      return null;
    }
  }

  public OutputStream getOutputStream(String name) throws InstallException
  {
    try
    {
      return file(name).getOutputStream();
    }
    catch (IOException e)
    {
      // As with getInputStream, returns null when the stream cannot be opened.
      return null;
    }
  }

  public StreamMetaData getStreamMetaData(String name) throws InstallException
  {
    NetWareFile f = file(name);
    try
    {
      if (!f.exists())
        throw new InstallException("File not found: " + below(4, name));
      return new StreamMetaData(f.getFileAttributes(), new Date(f.lastModified()));
    }
    catch (IOException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  public void setStreamMetaData(String name, StreamMetaData data) throws InstallException
  {
    NetWareFile f = file(name);
    try
    {
      if (!f.exists())
        throw new InstallException("File not found: " + below(4, name));
      Date date = data.getStreamDateAndTime();
      // A null or negative date leaves the date unchanged, and null attributes leave the
      // attributes unchanged. Any change that fails throws.
      if (date != null && date.getTime() >= 0 && !f.setLastModified(date.getTime()))
        throw new InstallException("Cannot set the date of " + below(4, name));
      if (data.getStreamAttributes() != null && !f.setFileAttributes(data.getStreamAttributes()))
        throw new InstallException("Cannot set the attributes of " + below(4, name));
    }
    catch (IOException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  /** Deletes a file or empty folder, or an empty container of the tree. */
  public void delete(String name) throws InstallException
  {
    try
    {
      if (isTree())
      {
        // The path is checked here because this branch does not go through file(), which checks
        // server paths.
        checkPath();
        // An empty name removes the location's own container.
        tree(part(1)).destroySubcontext(treeName(parts(), 2, name));
      }
      else if (!file(name).delete())
        throw new InstallException("Cannot delete " + below(4, name));
    }
    catch (IOException e)
    {
      throw new InstallException(e.getMessage());
    }
    catch (NamingException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  public void rename(String from, String to) throws InstallException
  {
    try
    {
      // "to" is a name in the location's folder, like "from". For .../sys/dir, rename("a", "b")
      // moves dir/a to dir/b. Tree paths throw in file().
      if (!file(from).renameTo(below(4, to)))
        throw new InstallException("Cannot rename " + below(4, from) + " to " + to);
    }
    catch (IOException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  /** The state bits (VALIDATED) that the next validate starts from. */
  public void reset(BitSet bits)
  {
    // Cloned, so later changes to the caller's BitSet do not reach this location.
    state = (BitSet) bits.clone();
  }

  /** The path below netware://, as Servers/<server>/FileSystem/<volume>/<path>. */
  public String getImplPath()
  {
    String[] p = parts();
    if (p.length > 0)
      p[0] = p[0].equalsIgnoreCase("Trees") ? "Trees" : "Servers";
    if (p.length > 2 && p[2].equalsIgnoreCase("FileSystem"))
      p[2] = "FileSystem";
    return String.join("/", p);
  }

  /** The path as the server names it: <volume>:<path>. */
  public String getLocalPath()
  {
    // For Servers/NW1/FileSystem/sys/dir/a this gives "sys:dir/a".
    return isTree() ? getImplPath() : part(3) + ":" + below(4, null);
  }

  public String getServer()
  {
    return isTree() ? null : part(1);
  }

  public String getMediaVolumeName()
  {
    return isTree() ? null : part(3);
  }

  public char getPathSeparator()
  {
    return '/';
  }

  /** Makes the location's container in the tree, of class Organizational Unit and auxClass. */
  public boolean createContainer(String auxClass, String objectName) throws InstallException
  {
    checkPath();
    if (!isTree())
      return false;
    // Every container made is an Organizational Unit. When auxClass is given, it is added as a
    // second value.
    BasicAttribute classes = new BasicAttribute("Object Class", "Organizational Unit");
    if (auxClass != null)
      classes.add(auxClass);
    // true makes attribute ids match regardless of case.
    BasicAttributes attrs = new BasicAttributes(true);
    attrs.put(classes);
    try
    {
      // Like other names, objectName is below the location; null makes the location itself.
      tree(part(1)).createSubcontext(treeName(parts(), 2, objectName), attrs);
      return true;
    }
    catch (NamingException e)
    {
      throw new InstallException(e.getMessage());
    }
  }

  /** Deletes the location's own container, which must be empty. */
  public boolean deleteContainer() throws InstallException
  {
    // Server paths have no container and return false.
    if (!isTree())
      return false;
    delete("");
    return true;
  }
}
