package com.novell.application.install.util;

import com.novell.service.nds.NdsObject;
import com.novell.service.nds.NdsObjectRights;

import java.awt.GraphicsEnvironment;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * A login to a directory tree (domain type 1) or to a server's bindery (domain type 2): its values,
 * the login itself through NSIAuthenticator.loginToDomain, asking the user with a LoginUIDialog
 * when the prompt flag is on, and what a logged-in user may do in the tree. The sessions that
 * logged in during the run are kept (getSession, getAllSessions).
 */
public class AuthenticationSession
{
  /** getNDSRights bits: the object rights of the user to an object of the tree. */
  public static final int CREATE = 2, SUPERVISOR = 0x10;
  /**
   * Shared by all sessions and locked on every use. A session appears once, in the order of its
   * latest login.
   */
  private static Vector sessions = new Vector();

  private String treeName;
  private String serverName;
  /**
   * 2 is a bindery login; any other value is treated as a tree login.
   */
  private int domainType = 1;
  private String domainAddress;
  private String domainAddressType;
  private String userName;
  private String userContext;
  private String password;
  private String loginDescription;
  private boolean promptFlag = true;
  private boolean forceAuthentication;
  private boolean allowEditTreeName = true;
  private boolean allowEditServerName = true;
  private boolean allowEditUserName = true;
  private boolean allowEditContext = true;
  private boolean allowEditDomainType = true;

  /**
   * Logs in, unless the domain is logged in already and the login is not forced; with the prompt
   * flag on, a login that fails (or has no user) asks the user until it works or is cancelled.
   * 0 when logged in, -1 when not.
   */
  public int authenticate()
  {
    // With force off, a domain that is already logged in, even by another session, is taken as is,
    // and this session is recorded without its user or password being tried.
    if (!forceAuthentication && checkAuthentication())
    {
      keep();
      return 0;
    }
    return establishAuthentication(promptFlag) ? 0 : -1;
  }

  /**
   * Logs in with the session's values; with prompt, a failure shows the login dialog (not in a
   * silent run, nor without a screen). True when logged in.
   */
  public boolean establishAuthentication(boolean prompt)
  {
    if (login())
      return true;
    // No dialog in a silent run or without a screen, since nobody could answer it.
    if (!prompt || new ToolKit().isSilentInstall() || GraphicsEnvironment.isHeadless())
      return false;
    String title = NSIAuthenticator.getLoginTitle();
    if (title == null)
      title = new ToolKit().getMsgFile().getMessage("LoginUIDialog.title");
    // Success here only means that the dialog was not cancelled.
    return !new LoginUIDialog(title, ToolKit.getDefaultToolKit().getCurrentFrame(), this).getCancel();
  }

  /** One login with the session's values, without asking; kept for the run when it works. */
  boolean login()
  {
    // A blank user or domain fails without calling loginToDomain.
    if (userName == null || userName.trim().equals("") || getDomain() == null)
      return false;
    boolean nds = domainType != 2;
    // A tree login gets the user's context added; a bindery name is used as entered, trimmed.
    String user = nds ? NSIAuthenticator.makeFullNdsName(userName.trim(), userContext) : userName.trim();
    if (!NSIAuthenticator.loginToDomain(nds ? NSIAuthenticator.TREE : NSIAuthenticator.SERVER, getDomain(),
                                        domainAddress, domainAddressType, user, password, serverName))
      return false;
    keep();
    return true;
  }

  private void keep()
  {
    synchronized (sessions)
    {
      // Removing first moves a session that logs in again to the end, so getSession finds the
      // latest one.
      sessions.remove(this);
      sessions.add(this);
    }
  }

  /** The tree for an NDS login, the server for a bindery one. */
  private String getDomain()
  {
    // The tree name is used for every type except 2; a blank name gives null.
    String domain = domainType == 2 ? serverName : treeName;
    return domain == null || domain.trim().equals("") ? null : domain.trim();
  }

  /** Logs out of the session's domain. */
  public void terminateAuthentication()
  {
    // Checked first, so no logout is attempted on a domain that is not logged in.
    if (getDomain() != null && NSIAuthenticator.isAuthenticated(getDomain()))
      NSIAuthenticator.logoutFromDomain(getDomain());
  }

  /** True when the session's domain is logged in. */
  public boolean checkAuthentication()
  {
    return getDomain() != null && NSIAuthenticator.isAuthenticated(getDomain());
  }

  /**
   * The effective rights (the bits above) to the tree object context ("[Root]" for the tree's root)
   * of the session's user, or of the user logged in to the tree when the session names none; 0
   * when they cannot be read.
   */
  public int getNDSRights(String context)
  {
    String user = userName == null || userName.trim().equals("") ? null
                  : NSIAuthenticator.makeFullNdsName(userName.trim(), userContext);
    // Falls back to the tree's logged-in user only when isAuthenticated holds for the tree.
    if (user == null && NSIAuthenticator.isAuthenticated(treeName))
      user = NSIAuthenticator.getLastIsAuthenticatedUserName();
    if (user == null || context == null)
      return 0;
    Hashtable env = new Hashtable();
    // The tree is reached through JNDI with the NDS provider, with the tree name as the provider
    // URL.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.novell.service.nds.naming.NdsInitialContextFactory");
    env.put(Context.PROVIDER_URL, treeName);
    try
    {
      Context tree = new InitialDirContext(env);
      // The leading dot of a name from the root is dropped for the lookup.
      NdsObject trustee = (NdsObject) tree.lookup(user.startsWith(".") ? user.substring(1) : user);
      NdsObjectRights rights = ((NdsObject) tree.lookup(context)).getObjectEffectiveRights(trustee);
      // Only create and supervisor are reported: both give 0x12, supervisor alone gives 0x10.
      return (rights.hasCreate() ? CREATE : 0) | (rights.hasSupervisor() ? SUPERVISOR : 0);
    }
    catch (NamingException | RuntimeException e)
    {
      // Any lookup or cast failure gives 0, the same as having no rights.
      Util.mlog("AuthenticationSession.getNDSRights: " + user + " to " + context, e);
      return 0;
    }
  }

  /** The last session of the run that logged in to the tree, or null. */
  public AuthenticationSession getSession(String tree)
  {
    synchronized (sessions)
    {
      // Searched from the end so the latest login to the tree wins; bindery sessions are skipped.
      for (int i = sessions.size() - 1; i >= 0; i--)
      {
        AuthenticationSession s = (AuthenticationSession) sessions.get(i);
        if (s.domainType != 2 && s.treeName != null && s.treeName.equalsIgnoreCase(tree))
          return s;
      }
    }
    return null;
  }

  /** The sessions of the run that logged in, the first first. */
  public AuthenticationSession[] getAllSessions()
  {
    synchronized (sessions)
    {
      // The copy is taken under the lock, so callers can iterate over it without the lock.
      return (AuthenticationSession[]) sessions.toArray(new AuthenticationSession[sessions.size()]);
    }
  }

  public String getTreeName()
  {
    return treeName;
  }

  public void setTreeName(String name)
  {
    treeName = name;
  }

  public String getServerName()
  {
    return serverName;
  }

  public void setServerName(String name)
  {
    serverName = name;
  }

  public int getDomainType()
  {
    return domainType;
  }

  public void setDomainType(int type)
  {
    domainType = type;
  }

  public String getDomainAddress()
  {
    return domainAddress;
  }

  public void setDomainAddress(String address)
  {
    domainAddress = address;
  }

  public String getDomainAddressType()
  {
    return domainAddressType;
  }

  public void setDomainAddressType(String type)
  {
    domainAddressType = type;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String name)
  {
    userName = name;
  }

  public String getUserContext()
  {
    return userContext;
  }

  public void setUserContext(String ctx)
  {
    userContext = ctx;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getLoginDescription()
  {
    return loginDescription;
  }

  public void setLoginDescription(String desc)
  {
    loginDescription = desc;
  }

  public void setPromptFlag(boolean b)
  {
    promptFlag = b;
  }

  public void setForceAuthentication(boolean b)
  {
    forceAuthentication = b;
  }

  public boolean getAllowEditTreeName()
  {
    return allowEditTreeName;
  }

  public void setAllowEditTreeName(boolean b)
  {
    allowEditTreeName = b;
  }

  public boolean getAllowEditServerName()
  {
    return allowEditServerName;
  }

  public void setAllowEditServerName(boolean b)
  {
    allowEditServerName = b;
  }

  public boolean getAllowEditUserName()
  {
    return allowEditUserName;
  }

  public void setAllowEditUserName(boolean b)
  {
    allowEditUserName = b;
  }

  public boolean getAllowEditContext()
  {
    return allowEditContext;
  }

  public void setAllowEditContext(boolean b)
  {
    allowEditContext = b;
  }

  public boolean getAllowEditDomainType()
  {
    return allowEditDomainType;
  }

  public void setAllowEditDomainType(boolean b)
  {
    allowEditDomainType = b;
  }
}
