/*
 * Stand-in: not the vendor's code. Stands in for the client library's sessions: the manager, below
 * it the NDS and bindery initial sessions, below the NDS one a session per tree and below that a
 * session per server of the tree, below the bindery one a session per server. Sessions are opened
 * on demand for the setting's trees and servers (see Directory) and kept for the process until
 * closed; a server whose agent is down cannot be reached. Logins are kept per domain: per tree for
 * NDS (its server sessions share it), per server for the bindery; a server going down ends them.
 * Attributes: DOMAIN_NAME, SESSION_PROVIDER ("NDS", "BINDERY"), SESSION_TYPE ("INITIAL", "TREE",
 * "SERVER"), CONN_TREE_NAME, IS_AUTHENTICATED_STATE (Boolean) and, when logged in, USER_NAME.
 */
package com.novell.service.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.novell.java.security.Identity;
import com.novell.service.jncp.NSIException;
import com.novell.service.security.NdsIdentity;
import com.novell.service.session.Authenticatable;
import com.novell.service.session.Session;
import com.novell.service.session.SessionAttr;
import com.novell.service.session.SessionAttrEnumerator;
import com.novell.service.session.SessionAttrs;
import com.novell.service.session.SessionEnumerator;
import com.novell.service.session.SessionEnv;
import com.novell.service.session.SessionException;
import com.novell.service.session.SessionManager;
import com.novell.service.session.xplat.Address;
import com.novell.service.session.xplat.GetServerDN;

public class StandInSession implements SessionManager, Authenticatable
{
  public static final String NDS = "com.novell.service.session.nds.NDSInitialSession";
  public static final String BINDERY = "com.novell.service.session.bindery.BinderyInitialSession";
  private static final StandInSession manager = new StandInSession(null, "com.novell.service.session.SessionManager", null, "MANAGER");
  private static final Set<String> initials = new HashSet<String>();
  private static final Map<String, String> logins = new HashMap<String, String>();
  private static Properties setting;

  private final StandInSession parent;
  private final String name, provider, type;
  private final List<StandInSession> children = new ArrayList<StandInSession>();

  private StandInSession(StandInSession parent, String name, String provider, String type)
  {
    this.parent = parent;
    this.name = name;
    this.provider = provider;
    this.type = type;
  }

  /**
   * The manager; it offers the initial sessions of the factories that env names (":" between).
   * A new setting ends the sessions and logins of the last.
   */
  public static synchronized SessionManager manager(SessionEnv env) throws SessionException
  {
    if (setting != StandIn.settings())
    {
      setting = StandIn.settings();
      manager.close();
      synchronized (logins)
      {
        logins.clear();
      }
    }
    Object f = env == null ? null : env.get("com.novell.service.session.spi.InitialSessionFactory");
    if (f == null)
      throw new SessionException("no initial session factory named");
    for (String s : f.toString().split(":"))
      initials.add(s.replaceAll("Factory$", ""));
    return manager;
  }

  public Session getSession(String domain) throws SessionException
  {
    StandInSession s = null;
    synchronized (manager)
    {
      for (StandInSession c : children)
        if (c.name.equalsIgnoreCase(domain))
          s = c;
      if (s == null)
        s = open(domain);
    }
    if (s.type.equals("SERVER") && !Agent.forServer(s.name).isUp())
      throw new SessionException("server " + s.name + " does not answer");
    return s;
  }

  private StandInSession open(String domain) throws SessionException
  {
    String server = StandIn.server(domain);
    String tree = Directory.treeNamed(domain);
    if (type.equals("MANAGER") && initials.contains(domain) && (domain.equals(NDS) || domain.equals(BINDERY)))
      return child(domain, domain.equals(NDS) ? "NDS" : "BINDERY", "INITIAL");
    if (type.equals("INITIAL") && provider.equals("NDS") && tree != null)
      return child(tree, "NDS", "TREE");
    if (type.equals("INITIAL") && provider.equals("NDS") && server != null && Directory.treeOf(server) != null)
      return (StandInSession)getSession(Directory.treeOf(server)).getSession(server);
    if (type.equals("INITIAL") && provider.equals("BINDERY") && server != null)
      return child(server, "BINDERY", "SERVER");
    if (type.equals("TREE") && server != null && name.equalsIgnoreCase(Directory.treeOf(server)))
      return child(server, "NDS", "SERVER");
    throw new SessionException("no domain " + domain + " in " + name);
  }

  private StandInSession child(String name, String provider, String type)
  {
    StandInSession c = new StandInSession(this, name, provider, type);
    children.add(c);
    return c;
  }

  public Session getSession(String domain, SessionEnv env) throws SessionException
  {
    checkAddress(domain, env);
    return getSession(domain);
  }

  /** An initial session, else the domain's open bindery session, else its NDS one, else a bindery one. */
  public Session getSessionTop(String domain) throws SessionException
  {
    if (domain.equals(NDS) || domain.equals(BINDERY))
      return manager.getSession(domain);
    for (StandInSession s : manager.all())
      if ("BINDERY".equals(s.provider) && s.type.equals("SERVER") && s.name.equalsIgnoreCase(domain))
        return s.parent.getSession(domain);
    try
    {
      return manager.getSession(NDS).getSession(domain);
    }
    catch (SessionException e)
    {
      return manager.getSession(BINDERY).getSession(domain);
    }
  }

  public Session getSessionTop(String domain, SessionEnv env) throws SessionException
  {
    checkAddress(domain, env);
    return getSessionTop(domain);
  }

  /** Fails when env gives an address at which no server of the domain (a server or tree) is. */
  private static void checkAddress(String domain, SessionEnv env) throws SessionException
  {
    Address a = env == null ? null : (Address)env.get("com.novell.service.session.xplat.DomainAddress");
    if (a == null)
      return;
    for (String s : StandIn.list("servers"))
      if ((s.equalsIgnoreCase(domain) || domain.equalsIgnoreCase(Directory.treeOf(s))) && a.isAt(StandIn.get("server." + s + ".address")))
        return;
    throw new SessionException("no server of " + domain + " at the address given");
  }

  public Session getParent()
  {
    return parent;
  }

  public String getDomainName()
  {
    return name;
  }

  public SessionEnumerator getChildren()
  {
    synchronized (manager)
    {
      return enumerate(new ArrayList<StandInSession>(children));
    }
  }

  /** Closes the session and those below it; a login to its domain stays until logout. */
  public void close()
  {
    synchronized (manager)
    {
      if (parent == null)
        children.clear();
      else
        parent.children.remove(this);
    }
  }

  private List<StandInSession> all()
  {
    List<StandInSession> l = new ArrayList<StandInSession>();
    synchronized (manager)
    {
      for (StandInSession c : children)
      {
        l.add(c);
        l.addAll(c.all());
      }
    }
    return l;
  }

  /** The open sessions below this one whose attributes have all the values given. */
  public SessionEnumerator search(SessionAttrs query)
  {
    List<StandInSession> found = new ArrayList<StandInSession>();
    for (StandInSession s : all())
    {
      boolean match = true;
      SessionAttrs a = s.getAttributes();
      for (SessionAttrEnumerator e = query.getAttributes(); e.hasMoreElements(); )
      {
        SessionAttr q = (SessionAttr)e.nextElement();
        match &= String.valueOf(q.getValue()).equalsIgnoreCase(String.valueOf(a.getValue(q.getId())));
      }
      if (match)
        found.add(s);
    }
    return enumerate(found);
  }

  private static SessionEnumerator enumerate(List<StandInSession> list)
  {
    final Iterator<StandInSession> it = list.iterator();
    return new SessionEnumerator()
    {
      public boolean hasMoreElements() { return it.hasNext(); }
      public Object nextElement() { return it.next(); }
      public Object next() { return it.next(); }
    };
  }

  private String tree()
  {
    return type.equals("TREE") ? name : type.equals("SERVER") ? Directory.treeOf(name) : null;
  }

  /** The domain whose login this session shares: "NDS:<tree>" or "BINDERY:<server>", else null. */
  private String login()
  {
    if ("BINDERY".equals(provider) && type.equals("SERVER"))
      return "BINDERY:" + name.toUpperCase();
    return tree() == null ? null : "NDS:" + tree().toUpperCase();
  }

  public SessionAttrs getAttributes()
  {
    SessionAttrs a = new SessionAttrs();
    String user;
    synchronized (logins)
    {
      user = logins.get(login());
    }
    put(a, "DOMAIN_NAME", name);
    put(a, "SESSION_PROVIDER", provider);
    put(a, "SESSION_TYPE", type);
    put(a, "CONN_TREE_NAME", tree());
    put(a, "IS_AUTHENTICATED_STATE", login() == null ? null : Boolean.valueOf(user != null));
    put(a, "USER_NAME", user);
    return a;
  }

  public SessionAttrs getAttributes(String[] names)
  {
    SessionAttrs all = getAttributes(), a = new SessionAttrs();
    for (String n : names)
      put(a, n, all.getValue(n));
    return a;
  }

  private static void put(SessionAttrs a, String id, Object value)
  {
    if (value != null)
      a.add(new SessionAttr(id, value));
  }

  /** A server session's GetServerDN service (any name starting with GetServerDN's class name). */
  public Object getService(String service) throws SessionException
  {
    if (type.equals("SERVER") && service.startsWith(GetServerDN.class.getName()))
      return (GetServerDN)() -> Directory.serverDn(name);
    throw new SessionException("no service " + service + " in " + name);
  }

  public Identity createIdentity(String user)
  {
    return new NdsIdentity(this, user);
  }

  /**
   * Logs the user in to this session's domain when the password (null as empty) is the setting's.
   * A wrong password fails with "Login of <user> to <domain> failed: 0x89DE (wrong password)",
   * an unknown user with "... failed: 0x89FC (no such user)", as NSIExceptions of those codes.
   */
  public void login(String user, String password)
  {
    boolean bindery = "BINDERY".equals(provider);
    String u = login() == null ? null : bindery ? Directory.binderyUser(name, user) : Directory.user(tree(), user);
    String failed = "Login of " + user + " to " + name + " failed: ";
    if (u == null)
      throw new NSIException(failed + "0x89FC (no such user)", 0x89FC);
    if (!Directory.password(u).equals(password == null ? "" : password))
      throw new NSIException(failed + "0x89DE (wrong password)", 0x89DE);
    synchronized (logins)
    {
      logins.put(login(), bindery ? u : Directory.userDn(u));
    }
  }

  public void logout()
  {
    synchronized (logins)
    {
      logins.remove(login());
    }
  }

  /** A server that went down ends the logins made through it: its bindery login and its tree's. */
  static void endLogins(String server)
  {
    synchronized (logins)
    {
      logins.remove("BINDERY:" + server.toUpperCase());
      if (Directory.treeOf(server) != null)
        logins.remove("NDS:" + Directory.treeOf(server).toUpperCase());
    }
  }
}
