/*
 * Logs the installer into NDS trees or bindery servers through the session manager, logs out of
 * them, looks up the tree name and server context of the local server, and finds a user with
 * supervisor rights over a context. loginToDomain picks a tree or server login from the user name,
 * clears any existing authentication to the same domain, authenticates, retries once on a session
 * error and may fall back to a bindery login; each success is recorded in NSIFileLocationImpl and,
 * for startedByNISetup runs, in CpData. The tree name, server context and server name are static
 * fields shared by all instances, filled from setters, the response file or session lookups.
 * getUserWithAdminRights builds on them, caching accepted users per context in two parallel
 * vectors and prompting through a login dialog until a user with supervisor rights is entered.
 * upgradeReConnect waits for a server to go down and come back, then reconnects through a stored
 * session, an outside reconnect or a login prompt.
 */
package com.novell.application.install.util;

import com.novell.application.install.Driver;
import com.novell.application.install.InstallLocationProxy;
import com.novell.application.install.InstallNode;
import com.novell.java.security.Identity;
import com.novell.service.jncp.NDSException;
import com.novell.service.nds.NdsObject;
import com.novell.service.nds.NdsObjectRights;
import com.novell.service.nds.naming.NdsNameParser;
import com.novell.service.security.NdsIdentity;
import com.novell.service.security.Password;
import com.novell.service.security.PasswordIdentity;
import com.novell.service.security.PasswordIdentityFactory;
import com.novell.service.session.Authenticatable;
import com.novell.service.session.Session;
import com.novell.service.session.SessionAttr;
import com.novell.service.session.SessionAttrs;
import com.novell.service.session.SessionEnumerator;
import com.novell.service.session.SessionEnv;
import com.novell.service.session.SessionException;
import com.novell.service.session.SessionManager;
import com.novell.service.session.SessionManagerFactory;
import com.novell.service.session.xplat.Address;
import com.novell.service.session.xplat.DomainName;
import com.novell.service.session.xplat.GetServerDN;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.swing.JFrame;

/** The NSIAuthenticator handles the installer's authentication needs:
    logging into and out of NDS trees and bindery servers, finding the
    tree name and server context, and finding a user with supervisor
    rights over a context, prompting for one through a login dialog if
    needed.

    The calls which most engines should be interested in for login
    purposes are:

       setTreeName(String);
       setServerContext(String);
       getUserWithAdminRights(String, String);

 */

public class NSIAuthenticator
{
    /**
     * Compared ignoring case against the domain type; a user name containing a dot turns a SERVER
     * request into this value.
     */
    public static final String TREE = "TREE";				// Use this string to pass in as the first
									// param to the loginToDomain method when
									// you are logging into an nds tree.
    public static final String SERVER = "SERVER";			// Use this string to pass in as the first
									// param to the loginToDomain method when
									// you are logging into a server (bindery).
    public static final String LOGIN_DONE = "LOGIN_COMPLETE";	        // Set to 1 in CpData after a successful
									// reconnect login.


    // The following vectors are for bookeeping purposes. When a username is returned
    // from the getUserWithAdminRights method, then we store the vaules for that name.
    // Upon a subsequent call, if a login with the context has already happened, we
    // return that username, without asking the user for a new one.
    static Vector userNameV;
    /**
     * Parallel to userNameV: the context at index i is the one the user at index i was accepted
     * for; both vectors are created on the first getUserWithAdminRights call and are null before
     * it.
     */
    static Vector contextV;
    /**
     * Set true by the first getUserWithAdminRights call; validateAdminConnection does nothing
     * until then.
     */
    static boolean inited = false;

    // treeName is read from the response file or looked up through the server's session.
    private static String treeName = null;

    // serverContext is read from the response file or looked up through the server's session.
    private static String serverContext = null;

    // serverName of the local host.
    private static String serverName = null;

    // choices returned by displayChoiceBox
    private static int LOGIN = 0, WORKSTATION_LOGIN = 1, CANCEL = -1;

    /**
     * Refreshed from ToolKit by each processLog call.
     */
    private static InstallLog logFile = null;

    // Set by the isAuthenticated method
    private static String  lastIsAuthenticatedUserName = null;

	/**
	 * Title for the login dialog in getUserWithAdminRights; null until setLoginTitle is called.
	 */
	private static String loginTitle = null;

    /**
     * Connection kinds returned by getConnectionType and passed to
     * AuthenticationSession.setDomainType.
     */
    private static final int AS_UNKNOWN_TYPE = 0;
    private static final int         AS_NDS                  = 1;
    private static final int         AS_BINDERY              = 2;

    private static final String JNDI_INITIAL_CONTEXT_KEY = "java.naming.factory.initial";
    private static final String DEFAULT_ROOT_INITIAL_CONTEXT_IMPL = "com.novell.service.nw.NetWareInitialContextFactory";

    /**
     * JNDI context shared by doLookup and isServerDown; setToInitialContext closes and replaces it
     * before each lookup.
     */
    Context                     jndiContext = null;
    /**
     * Session used to log back in after a server restart; serverUpProcess assigns it, and
     * upgradeReConnect builds one from the remembered upgrade data when it is still null.
     */
    AuthenticationSession       rebootSession = null;

    /**
     * All lookup state is static, so every instance shares the tree name, server context and
     * server name; only jndiContext and rebootSession belong to an instance.
     */
    public NSIAuthenticator()
    {
    }

    /**
     * The argument is ignored.
     */
    public NSIAuthenticator(String s)
    {
    }

    /** loginToDomain authenticates to an NDS tree or a bindery server. If a domain
	address and address type are given, they are used to find the domain. If the
	NDS login fails and a server name is given, a bindery login to that server
	is tried.

	@param domainType    TREE or SERVER. If null or neither, the type is chosen from the user name.
	@param domain    String indicating the tree or server you are logging into.
	@param domainAddress  String representing a network layer address of the domain.
	@param addressType   String representing the address type, e.g. IPX.
	@param userName String user name; a name containing a dot is treated as an NDS name.
	@param password  String password for user account.
	@param serverName String server to use for the bindery fallback login.
	@param performBinderyConnection true to allow the bindery fallback login.
	@return true if the login was successful, false otherwise.
     */
public static boolean loginToDomain(String domainType, String domain, String domainAddress, String addressType,
									String userName, String password, String serverName, boolean performBinderyConnection)
    {
	// An empty domain or user name fails at once; a null password is sent as an empty one.
	if ((domain == null) || (domain.equals("")) || (userName == null) || (userName.equals("")))
	{
	    return(false);
	}
	if (password == null)
	    password = "";
	SessionManager           sessionManager = null;
	// The domain is upper-cased before use, so session lookups, CpData and NSIFileLocationImpl all
	// see the upper-case form.
	String                   dn = domain.toUpperCase();
	boolean                  hasAddressInfo = true;
	String                   installerType = null;
	String                   binderyUserName = null;
	boolean                  isBinderyAvailable = false;

	if ((domainAddress == null) || (domainAddress.equals("")) || (addressType == null) || (addressType.equals("")))
	    hasAddressInfo = false;
	// Choosing the login kind: a dotted user name always means a tree login, even when SERVER is
	// passed; otherwise TREE or SERVER is used as given, and anything else falls back to the dot
	// test below. Example: SERVER with admin.acme gives TREE; null with admin gives SERVER.
	if ((domainType != null) && (!domainType.equals("")))
	{
	    if ((domainType.equalsIgnoreCase(TREE)) || (domainType.equalsIgnoreCase(SERVER)))
	    {
		if (userName.indexOf(".") != -1)
		    installerType = TREE;
		else
		    installerType = domainType;
	    }
	}
	if (installerType == null)
	{
	    if (userName.indexOf(".") == -1)
		installerType = SERVER;
	    else
		installerType = TREE;
	}
	// The bindery fallback is only prepared for tree logins with a server name and the flag set;
	// the NDS name is cut to its first component, so .CN=Admin.Acme becomes ADMIN.
	if ((serverName != null) && (!serverName.equals("")) && (performBinderyConnection == true))
	{
	    if (installerType.equalsIgnoreCase(SERVER))
	    {
		isBinderyAvailable = false;
	    }
	    else
	    {
		// get the bindery username
		binderyUserName = convertUserNameToBindery(userName);
		if (binderyUserName == null)
		{
		    isBinderyAvailable = false;
		}
		else
		{
		    isBinderyAvailable = true;
		}
	    }
	}
	try
	{
	    // The environment lists both the NDS and bindery session factories, so one manager serves
	    // either login kind.
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	    // Any earlier authentication to the same domain is dropped first so the new user takes
	    // effect.
	    clearExistingAuthentications(sessionManager, dn, installerType);
	    Session                session = null;

	    if (installerType.equalsIgnoreCase(SERVER))
		session = sessionManager.getSessionTop("com.novell.service.session.bindery.BinderyInitialSession");
	    else
		session = sessionManager.getSessionTop("com.novell.service.session.nds.NDSInitialSession");
	    Session sessionToAuthenticateTo = null;
	    // With an address, the session is bound to it through the DomainAddress entry; an address
	    // that cannot be decoded is dropped and hasAddressInfo is cleared, so the retry and the
	    // logs treat this as a name-only login.
	    if (hasAddressInfo == true)
	    {
		Address nspAddress = getAddressFromData(domainAddress, addressType);
		if (nspAddress != null)
		{
		    SessionEnv nspSessionEnv  = new SessionEnv();
		    nspSessionEnv.put("com.novell.service.session.xplat.DomainAddress", nspAddress);
		    sessionToAuthenticateTo = session.getSession(dn, nspSessionEnv);
		}
		else
		{
		    sessionToAuthenticateTo = session.getSession(dn);
		    hasAddressInfo = false;
		}
	    }
	    else
		sessionToAuthenticateTo = session.getSession(dn);
	    try
	    {
		// Exceptions from here reach the outer catch unless the handler below keeps them.
		authenticateSession(sessionToAuthenticateTo, userName, password);
	    }
	    catch (Exception e)
	    {
		// The message is upper-cased before matching, so the markers are always tested as
		// upper-case text; one without a message holds none of them and is thrown again.
		String emsg = String.valueOf(e.getMessage()).toUpperCase();
		if (emsg != null)
		{
		    // Each of these three markers shows its own message: 0X89DF the passwordExpired text,
		    // or passwordExpiredUsedGrace when the domain still reports as authenticated; 0X89DE
		    // passwordInvalid; 0X89DC accountDisabled.
		    if ((emsg.indexOf("0X89DF") >= 0) ||
			(emsg.indexOf("0X89DE") >= 0) ||
			(emsg.indexOf("0X89DC") >= 0))
		    {
			String msg = null;
			// The authentication state decides the outcome: if the domain is authenticated despite
			// the error, the message is only shown and logged and the login counts as successful.
			boolean isAuthenticated = isAuthenticated(dn);
			ToolKit toolkit = new ToolKit();
			boolean silentFlag = toolkit.isSilentInstall();
			toolkit.getMsgFile();
			if (emsg.indexOf("0X89DF") >= 0)
			{
			    if (isAuthenticated)
				msg = myGetMessage("AuthenticationSession.passwordExpiredUsedGrace", userName);
			    else
				msg = myGetMessage("AuthenticationSession.passwordExpired", userName);
			}
			else if (emsg.indexOf("0X89DE") >= 0)
			{
			    msg = myGetMessage("AuthenticationSession.passwordInvalid", userName);
			}
			else
			{
			    msg = myGetMessage("AuthenticationSession.accountDisabled", userName);
			}
			// Silent installs only log the message.
			if (!silentFlag)
			{
			    JFrame msgPopupFrame = null;
			    msgPopupFrame = ToolKit.getDefaultToolKit().getCurrentFrame();
			    if (msgPopupFrame == null)
				msgPopupFrame = new JFrame();
			    new MessageBox(msgPopupFrame, myGetMessage("AuthenticationSession.passwordTitle"), msg);
			}
			processLog(msg);
			if (!isAuthenticated)
			{
			    throw e;
			}
		    }
		    else if (emsg.indexOf("0X8899") == -1)
		    {
			throw e;
		    }
		}
	    }
	}
	catch (Exception e)
	{
	    // Only session errors get a second attempt, made with a fresh session manager after
	    // clearing the half-made session and with the same address handling.
	    if (e instanceof SessionException)
	    {

		// it could have been a problem with the ip address
		clearExistingAuthentications(sessionManager, dn, installerType);

		if (retryLoginToDomain(installerType, dn, hasAddressInfo, domainAddress, addressType, userName, password) == true)
		{
		    logDiagnostics(4, dn, installerType, hasAddressInfo, domainAddress, addressType, userName, serverName, binderyUserName);
		    NSIFileLocationImpl.setDomain(dn);
		    setCpDataForNISetup(dn, installerType, userName, binderyUserName, password, false, serverName);
		    return(true);
		}
	    }
	    // Reaching here means the NDS login and any retry have failed.
	    logDiagnostics(1, dn, installerType, hasAddressInfo, domainAddress, addressType, userName, serverName, binderyUserName);
	    // Bindery fallback: on success the server name, not the tree, becomes the recorded domain,
	    // and CpData gets the bindery user name.
	    if (isBinderyAvailable == true)
	    {
		processLog("NSIAuthenticator.loginToDomain:NDS login has failed, attempting a bindery connection to server: " + serverName);
		if (tryBinderyAuthentication(sessionManager, serverName, binderyUserName, password, hasAddressInfo, addressType, domainAddress) == true)
		{
		    logDiagnostics(2, dn, installerType, hasAddressInfo, domainAddress, addressType, userName, serverName, binderyUserName);
		    NSIFileLocationImpl.setDomain(serverName);
		    setCpDataForNISetup(dn, installerType, userName, binderyUserName, password, true, serverName);
		    return(true);
		}
		else
		{
		    logDiagnostics(3, dn, installerType, hasAddressInfo, domainAddress, addressType, userName, serverName, binderyUserName);
		}
	    }
	    // Every failure path ends here with the original exception dumped.
	    Util.dumpException(e);
	    return(false);
	}
	// Normal success, including the error codes ignored above.
	setCpDataForNISetup(dn, installerType, userName, binderyUserName, password, false, serverName);
	logDiagnostics(4, dn, installerType, hasAddressInfo, domainAddress, addressType, userName, serverName, binderyUserName);
	NSIFileLocationImpl.setDomain(dn);
	return(true);
    }

    /**
     * The overloads fill missing arguments with null and keep the bindery flag on; without a
     * server name the fallback never runs.
     */
    public static boolean loginToDomain(String domainType, String domain, String domainAddress, String addressType, String userName, String password, String serverName)
    {
	return(loginToDomain(domainType, domain, domainAddress, addressType, userName, password, serverName, true));
    }

    public static boolean loginToDomain(String domainType, String domain, String domainAddress, String addressType, String userName, String password)
    {
	return(loginToDomain(domainType, domain, domainAddress, addressType, userName, password, null));
    }

    /**
     * Name-only login: no address and no bindery fallback.
     */
    public static boolean loginToDomain(String domainType, String domain, String userName, String password)
    {
	return(loginToDomain(domainType, domain, null, null, userName, password, null));
    }

    /**
     * The domain type is left null, so the dot in the user name decides between tree and server.
     */
    public static boolean loginToDomain(String domain, String userName, String password)
    {
	return(loginToDomain(null, domain, null, null, userName, password, null));
    }

    /**
     loginToDomain uses the tree name of the current installation and attempts to log
     into it with a login id and the password stored for it in CpData.
     @param userName Full login id of user.
     @return true if the login was successful, false otherwise.
     */
    public static boolean loginToDomain(String userName)
    {
	// Passwords are kept in CpData under the user name as key; a missing one becomes an empty
	// password in the main overload.
	String password = CpData.getDataUTF8(userName);
	// The tree name is looked up on demand; if none is found the main overload fails on the null
	// domain.
	if (treeName == null)
	   getTreeName();
	return(loginToDomain(TREE, treeName, userName, password));
    }

    /** logoutFromDomain unauthenticates the session of the given tree or server.

     @param domain    String indicating the tree or server to log out of.
     @return true if the logout was successful, false otherwise.
     */
    public static boolean logoutFromDomain(String domain)
    {
	// Uses a fresh session manager; on success the domain is recorded as not authenticated in
	// NSIFileLocationImpl, and any exception gives false.
	if ((domain == null) || (domain.equals("")))
	    return(false);
	String                   dn = domain.toUpperCase();
	SessionManager           sessionManager = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	    boolean isSuccess = logOutOfProperDomain(sessionManager, dn);
	    if (isSuccess == true)
		NSIFileLocationImpl.setDomain(domain, false);
	    return(isSuccess);
	}
	catch (Exception ex)
	{
	}
	return(false);
    }


    /** Method isEmpty -
	Returns true if the string passed in is null, or is an empty string.
    */
    private static boolean isEmpty(String str)
    {
	// Whitespace-only strings count as empty here, unlike the plain equals("") checks elsewhere.
	if (str != null)
	{
	    if (str.trim().equals(""))
		return(true);
	    else
		return(false);
	}
	else
	    return(true);
    }

    private static boolean logOutOfProperDomain(SessionManager sessionManager, String dn)
    {
	// The session is found among the top sessions by its upper-cased name; a blank name or no
	// manager gives false.
	if (isEmpty(dn) || (sessionManager == null))
	{
	    return(false);
	}
	String userDomain = dn.toUpperCase();
	Session session = null;
	try
	{
	    session = sessionManager.getSessionTop(userDomain);
	    if (session != null)
	    {
		String sessionType = null;
		String sessionProvider = null;

		String[] attrNames = new String[] {"SESSION_PROVIDER", "SESSION_TYPE", "IS_AUTHENTICATED_STATE"};
		SessionAttrs sessionAttrs = session.getAttributes(attrNames);
		if (sessionAttrs != null)
		{
		    // A missing authentication attribute is treated as authenticated, so logout goes
		    // ahead.
		    Boolean bool = (Boolean)sessionAttrs.getValue("IS_AUTHENTICATED_STATE");
		    // a session that is not authenticated only needs to be closed
		    if ((bool != null) && (bool.booleanValue() == false))
		    {
			try
			{
			session.close();
			}
			catch (Exception exx)
			{
			}
			return(true);
		    }
		    sessionProvider = (String)sessionAttrs.getValue("SESSION_PROVIDER");
		    sessionType = (String)sessionAttrs.getValue("SESSION_TYPE");
		    // For an NDS server connection the login belongs to its tree, so the tree session
		    // named by CONN_TREE_NAME is logged out instead.
		    if ((sessionProvider.equalsIgnoreCase("NDS")) &&
			(sessionType.equalsIgnoreCase("SERVER")))
		    {
			String[] treeAttrs = new String[] {"CONN_TREE_NAME"};
			SessionAttrs sessionAttrs1 = session.getAttributes(treeAttrs);
			if (sessionAttrs1 != null)
			{
			    String treeName = (String)sessionAttrs1.getValue("CONN_TREE_NAME");
			    session = sessionManager.getSessionTop(treeName.toUpperCase());
			}
		    }
		}
		// unAuthenticateSession also closes the session; any exception along the way gives false.
		if ((session != null) && (unAuthenticateSession(session) == true))
		{
		    return(true);
		}
	    }
	}
	catch (Exception e)
	{
	}
	return(false);
    }

    public static Session getSessionForDomain(String dn)
    {
	// Returns the top session with this exact name, or null on blank input or any failure; the
	// name is not upper-cased here.
	if ((dn == null) || (dn.equals("")))
	{
	    return(null);
	}

	SessionManager           sessionManager = null;
	Session                  session = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	}
	catch (Exception ex)
	{
	    System.out.println("NSIAuthenticator.getSessionForDomain:Got an exception getting SessionManager: " + ex);
	    return(null);
	}
	if (sessionManager == null)
	{
	    System.out.println("NSIAuthenticator.getSessionForDomain:SessionManager was null.");
	    return(null);
	}
	try
	{
	    session = sessionManager.getSessionTop(dn);
	}
	catch (Exception ex)
	{
	    return(null);
	}
	if (session != null)
	    return(session);
	return(null);
    }

    public static void dumpSessionHierarchy(Session session, String indent) throws SessionException
    {
	// Prints this session's name, then each child three spaces further in, depth first.
	System.out.println(indent + session.getDomainName());
	SessionEnumerator sessionEnumerator = session.getChildren();
	while (sessionEnumerator.hasMoreElements())
	{
	    Session sess = (Session)sessionEnumerator.nextElement();
	    dumpSessionHierarchy(sess, indent + "   ");
	}
    }


    /**
     isAuthenticated checks to see if the domain passed in is authenticated, and
     records the result for the domain in NSIFileLocationImpl. The user name of the
     session, if any, is available afterwards through getLastIsAuthenticatedUserName.

     @param domain String indicating the domain tree in which a login is to be checked
     @return true if there is a connection, false otherwise
     */
    public static boolean isAuthenticated(String domain)
    {
	// Cleared first so a failed or unauthenticated check never leaves a user name from an earlier
	// call.
	lastIsAuthenticatedUserName = null;
	if ((domain == null) || (domain.equals("")))
	{
	    return(false);
	}
	Address nspAddress = null;
	Session session = null;
	SessionManager sessionManager = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	}
	catch (Exception ex)
	{
	    System.out.println("NSIAuthenticator.isAuthenticated:Got an exception getting SessionManager: " + ex);
	    return(false);
	}
	if (sessionManager == null)
	{
	    System.out.println("NSIAuthenticator.isAuthenticated:SessionManager was null.");
	    return(false);
	}

	// If the domain matches the connection stored in CpData, the stored address is used to reach
	// the same session.
	nspAddress  = getAddressIfAvailable(domain);
	try
	{
	    if (nspAddress == null)
	    {
		session = sessionManager.getSessionTop(domain);
	    }
	    else
	    {
		SessionEnv sessionEnv = new SessionEnv();
		sessionEnv.put("com.novell.service.session.xplat.DomainAddress", nspAddress);
		session = sessionManager.getSessionTop(domain, sessionEnv);
	    }
	}
	catch (Exception e)
	{
	    // A lookup failure records the domain as not authenticated.
	    NSIFileLocationImpl.setDomain(domain, false);
	    return(false);
	}
	if (session != null)
	{
	    try
	    {
		String[] attrNames = new String[] {"IS_AUTHENTICATED_STATE", "USER_NAME"};
		SessionAttrs sessionAttrs = session.getAttributes(attrNames);
		if (sessionAttrs != null)
		{
		    Boolean isAuthenticated = (Boolean)sessionAttrs.getValue("IS_AUTHENTICATED_STATE");
		    String  userName        = (String)sessionAttrs.getValue("USER_NAME");
		    // The user name is kept even when the session is not authenticated.
		    if (userName != null)
			lastIsAuthenticatedUserName = userName;
		    if (isAuthenticated != null)
		    {
			boolean isAuth = isAuthenticated.booleanValue();
			// Every path after the manager is obtained writes its outcome to NSIFileLocationImpl.
			NSIFileLocationImpl.setDomain(domain, isAuth);
			return(isAuth);
		    }
		}
	    }
	    catch (Exception e)
	    {
		System.out.println("NSIAuthenticator.isAuthenticated:We got a session exception while trying to get NDS session attributes.");
	    }
	}
	NSIFileLocationImpl.setDomain(domain, false);
	return(false);
    }

    /**
     * Returns the Address of the connection stored in CpData when the domain equals cpdata4 or
     * cpdata7 ignoring case; without both an address type in cpdata5 and an address in cpdata6, or
     * for any other domain, it returns null.
     */
    public static Address getAddressIfAvailable(String domain)
    {
	// login info stored in CpData by an earlier connection
	String dn = CpData.getData("cpdata4");
	String treeAddressType = CpData.getData("cpdata5");
	String treeAddress     = CpData.getData("cpdata6");
	String connServer      = CpData.getData("cpdata7");
	if ((domain.equalsIgnoreCase(dn)) || (domain.equalsIgnoreCase(connServer)))
	{
	    Address nspAddress = null;
	    if ((treeAddressType != null) && (!treeAddressType.equals("")) && (treeAddress != null) && (!treeAddress.equals("")))
	    {
		// add the node number and socket to ipx network addresses
		String address6bytes = null;
		// Example: a stored network number 01234567 becomes 01234567:000000000001:0451, the
		// 26-character form normalizeIPXAddress accepts; a network number of any other length
		// fails that length check and gives null.
		if (treeAddressType.equalsIgnoreCase("IPX"))
		{
		    address6bytes = treeAddress + ":" + "000000000001" + ":" + "0451";
		}
		else
		{
		    address6bytes = treeAddress;
		}
		nspAddress = getAddressFromData(address6bytes, treeAddressType);
	    }
	    return(nspAddress);
	}
	return(null);
    }

    /**
     * Holds USER_NAME from the latest isAuthenticated call, or null if that call found none.
     */
    public static String getLastIsAuthenticatedUserName()
    {
	return(lastIsAuthenticatedUserName);
    }

    /** Method getConnectionType -
	Returns an integer representing the connection type for the
	given domain name that is passed in.
	Returns: NEITHER (0), NDS (1), or BINDERY (2).
    */
    public static int getConnectionType(String domain)
    {
	// Reads SESSION_PROVIDER of the named top session: NDS gives AS_NDS, BINDERY gives AS_BINDERY,
	// and anything else or any failure gives AS_UNKNOWN_TYPE.
	if ((domain == null) || (domain.equals("")))
	{
	    return(AS_UNKNOWN_TYPE);
	}
	SessionManager sessionManager = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	}
	catch (Exception ex)
	{
	    System.out.println("NSIAuthenticator.getConnectionType:Got an exception getting SessionManager: " + ex);
	    return(AS_UNKNOWN_TYPE);
	}
	if (sessionManager == null)
	{
	    System.out.println("NSIAuthenticator.getConnectionType:SessionManager was null.");
	    return(AS_UNKNOWN_TYPE);
	}
	Session session = null;
	try
	{
	    session = sessionManager.getSessionTop(domain);
	}
	catch (Exception e)
	{
	    System.out.println("NSIAuthenticator.getConnectionType:Not able to get a session for " + domain);
	    return(AS_UNKNOWN_TYPE);
	}
	if (session == null)
	{
	    System.out.println("NSIAuthenticator.getConnectionType:Not able to get a session for " + domain);
	    return(AS_UNKNOWN_TYPE);
	}
	try
	{
	    String[] attrNames = new String[] {"SESSION_PROVIDER"};
	    SessionAttrs sessionAttrs = session.getAttributes(attrNames);
	    if (sessionAttrs != null)
	    {
		String connType = (String)sessionAttrs.getValue("SESSION_PROVIDER");
		if (connType != null)
		{
		    if (connType.equalsIgnoreCase("NDS"))
		    {
			return(AS_NDS);
		    }
		    else if (connType.equalsIgnoreCase("BINDERY"))
		    {
			return(AS_BINDERY);
		    }
		}
	    }
	}
	catch (Exception e)
	{
	    System.out.println("NSIAuthenticator.getConnectionType:We got a session exception while trying to get NDS session attributes.");
	}
	return(AS_UNKNOWN_TYPE);
    }

    private static boolean tryBinderyAuthentication(SessionManager sessionManager, String domain, String userName, String password, boolean hasAddress, String domainAddressType, String domainAddress)
    {
	try
	{
	    // Sessions for this server name are dropped before the bindery login.
	    clearExistingAuthentications(sessionManager, domain, SERVER);

	    // reset the session since it was closed by clearExistingAuthentications() above
	    Session                session = null;
	    session = sessionManager.getSessionTop("com.novell.service.session.bindery.BinderyInitialSession");
	    Session sessionToAuthenticateTo = null;
	    // An address that cannot be decoded falls back to a name-only session rather than failing.
	    if (hasAddress == true)
	    {
		Address nspAddress = getAddressFromData(domainAddress, domainAddressType);
		if (nspAddress != null)
		{
		    SessionEnv nspSessionEnv  = new SessionEnv();
		    nspSessionEnv.put("com.novell.service.session.xplat.DomainAddress", nspAddress);
		    sessionToAuthenticateTo = session.getSession(domain, nspSessionEnv);
		}
		else
		    sessionToAuthenticateTo = session.getSession(domain);
	    }
	    else
		sessionToAuthenticateTo = session.getSession(domain);
	    // Any exception, including a rejected password, is dumped and turned into false.
	    authenticateSession(sessionToAuthenticateTo, userName, password);
	}
	catch (Exception e)
	{
	    Util.dumpException(e);
	    return(false);
	}
	return(true);
    }

    private static String convertUserNameToBindery(String userName)
    {
	// Works on the upper-cased name: strips one leading dot and a CN= prefix, then keeps the first
	// dot-separated part. Example: .cn=Admin.Sales.Acme gives ADMIN; a name of two or more dots
	// alone gives null.
	String binderyUserName = userName.toUpperCase();
	if (binderyUserName.startsWith("."))
	    binderyUserName = binderyUserName.substring(1);
	if (binderyUserName.startsWith("CN="))
	    binderyUserName = binderyUserName.substring(3);
	if (binderyUserName.indexOf(".") == -1)
	    return(binderyUserName);
	StringTokenizer st = new StringTokenizer(binderyUserName, ".");
	binderyUserName = null;
	if (st.hasMoreTokens())
	{
	    binderyUserName = st.nextToken();
	}
	return(binderyUserName);
    }

    private static Address getAddressFromData(String domainAddress, String domainAddressType)
    {
	byte[] addrBytes = null;
	// IPX: the normalized 24 hex digits are read two at a time into 12 bytes; any pair that fails
	// to decode returns null.
	if (domainAddressType.equalsIgnoreCase("IPX"))
	{
	    // 4 byte network, 6 byte node and 2 byte socket
	    addrBytes = new byte[12];
	    String  ipxAddress = normalizeIPXAddress(domainAddress);
	    if (ipxAddress == null)
	    {
		System.out.println("NSIAuthenticator.getAddressFromData:invalid IPX address format: " + domainAddress);
		return(null);
	    }
	    int addrCounter = 0;
	    // Example: 00001A2B0000000000010451 gives 00 00 1A 2B, then 00 00 00 00 00 01, then 04 51.
	    for (int nibbleCounter = 0; nibbleCounter < 24; nibbleCounter = nibbleCounter + 2)
	    {
		String hexNibble = "0x" + ipxAddress.substring(nibbleCounter, (nibbleCounter + 2));
		try
		{
		    int valToPut = Integer.decode(hexNibble).intValue();
		    valToPut = valToPut & 0x000000FF;
		    addrBytes[addrCounter++] = (byte)valToPut;
		}
		catch (Exception e)
		{
		    System.out.println("NSIAuthenticator.getAddressFromData:exception while decoding IPX address: " + e.getMessage());
		    return(null);
		}
	    }
	}
	else
	{
	    int size = -1;
	    // Other types take dotted decimal text: 4 bytes when Util.getOSType() returns 1, otherwise
	    // 6 bytes with two fixed leading bytes.
	    if (Util.getOSType() == 1)
	    {
		size = 4;
	    }
	    else
	    {
		size = 6;
	    }
	    addrBytes = new byte[size];
	    StringTokenizer st = new StringTokenizer(domainAddress, ".");
	    // the 6 byte form starts with the address family (2) and socket type (12)
	    for (int lcv = 0; lcv < size; lcv++)
	    {
		if ((size == 6) && (lcv == 0))
		{
		    addrBytes[lcv] = 0x02;
		}
		else if ((size == 6) && (lcv == 1))
		{
		    addrBytes[lcv] = 0x0C;
		}
		else
		{
		    if (st.hasMoreTokens())
		    {
			String octetStr = null;
			try
			{
			    octetStr = st.nextToken();
			    int valToPut = (new Integer(octetStr)).intValue();
			    addrBytes[lcv] = (byte)((valToPut) & 0x000000FF);
			}
			catch (Exception e)
			{
			    System.out.println("NSIAuthenticator.getAddressFromData:exception while decoding TCP/UDP address: " + e.getMessage());
			    return(null);
			}
		    }
		    else
		    {
			System.out.println("NSIAuthenticator.getAddressFromData:invalid TCP/UDP address length: " + domainAddress);
			return(null);
		    }
		}
	    }
	}
	// address type of the resulting Address
	int sockProtocol = -1;
	// IPX maps to 1, TCP to 9 and every other type to 8; the comparison ignores case.
	if (domainAddressType.equalsIgnoreCase("IPX"))
	{
	    sockProtocol = 1;
	}
	else if (domainAddressType.equalsIgnoreCase("TCP"))
	{
	    sockProtocol = 9;
	}
	else
	{
	    sockProtocol = 8;
	}
	// The bytes are logged, in hex for IPX and decimal otherwise, before the Address is built.
	String portstr = "[";
	for (int i = 0; i < addrBytes.length; i++)
	{
	    if (domainAddressType.equalsIgnoreCase("IPX"))
	    {
		portstr = portstr + " " + Integer.toHexString(addrBytes[i] & 0x000000FF);
	    }
	    else
	    {
		portstr = portstr + " " + (addrBytes[i] & 0x000000FF);
	    }
	}
	portstr = portstr + " ]";
	processLog("Address is: " + portstr);
	return(new Address(sockProtocol, addrBytes));
    }


    /**
	normalizeIPXAddress
	Takes in an IPX address either as a network number of up to 8 digits
	or in the 26 character form "network:node:socket". Returns the network
	number padded to 8 digits followed by "0000000000010451".
	For example the resulting kind of address looks like:
	    "012345670000000000010451"

	@param  addressStr  String IPX address
	@return String normalized IPX address; otherwise null if the given
	address was not able to be normalized.
    */
    public static String normalizeIPXAddress(String addressStr)
    {
	// Example: 1A2B has no colon and is padded to 00001A2B before 0000000000010451 is appended;
	// 01234567:000000000001:0451 keeps only 01234567 and gets the same suffix, so the given node
	// and socket are always replaced. More than 8 digits without a colon, or a colon form not
	// exactly 26 characters, gives null.
	if ((addressStr == null) || (addressStr.equals("")))
	    return(null);
	String convertedAddress = addressStr;
	int colonIdx = convertedAddress.indexOf(":");

	if (colonIdx != -1)
	{
	    if (convertedAddress.length() != 26)
	    {
		System.out.println("NSIAuthenticator.nominalizeIPXAddress:invalid IPX address format: " + addressStr);
		return(null);
	    }
	    String netAddr = convertedAddress.substring(0, colonIdx);
	    convertedAddress = netAddr + "0000000000010451";
	}
	else
	{
	    int length = convertedAddress.length();
	    if (length > 8)
	    {
		System.out.println("NSIAuthenticator.nominalizeIPXAddress:invalid IPX address format: " + addressStr);
		return(null);
	    }
	    if (length < 8)
	    {
		for (int lcv = 0; lcv < (8 - length); lcv++)
		{
		    convertedAddress = "0" + convertedAddress;
		}
	    }
	    convertedAddress = convertedAddress + "0000000000010451";
	}
	return(convertedAddress);
    }

    private static Hashtable getEnvironmentInstance(String dn)
    {
	// JNDI environment for the NDS context factory with the tree name as provider URL, used by the
	// tree search.
	Hashtable newEnv = new Hashtable();
	newEnv.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.novell.service.nds.naming.NdsInitialContextFactory");
	newEnv.put(javax.naming.Context.PROVIDER_URL, dn);
	return(newEnv);
    }


    /**
     * Return the server name of the local host, to be used
     * by the connection and authentication process.
     *
     * @return the server name of the local host
     *
     */
    private static String getServer()
    {
	String serverName = null;
	// When Util.getOSType() returns 1 the host name comes from native routines; otherwise it is
	// the server of the root product's first destination location, and any exception gives null.
	if (Util.getOSType() == 1)
	{
	    NINativeRoutines nr = new NINativeRoutines();
	    serverName = nr.getHostName();
	}
	else
	{
	    try
	    {
		InstallNode obj = Driver.getInstance().getRootProductNode();
		if (obj != null)
		{
		    InstallLocationProxy loc = obj.getDestinationLocation(0);
		    if (loc != null)
			serverName = loc.getServerName();
		}
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
	    }
	}
	return(serverName);
    }



    /**
     * Get the name of the NDS tree in which the local host is a server.
     *
     */
    private static void jndiGetTreeName()
    {

	// serverName is cached; without it there is nothing to look up and treeName is left as it was.
	if (serverName == null)
	{
	    serverName = getServer();
	    if (serverName == null)
		return;
	}

	SessionManager sessionManager = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");

	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	    // The parent of the server's NDS session is taken as the tree, with its name stripped by
	    // DomainName.strip.
	    Session sess = sessionManager.getSession("com.novell.service.session.nds.NDSInitialSession");
	    sess = sess.getSession(serverName);
	    treeName = DomainName.strip(sess.getParent().getDomainName());
	    // fix for specific bogus call
	    if ((treeName != null) && (treeName.startsWith("com.novell.service")))
	    {
		// A parent name with the session package prefix is not taken as a tree, so the name of the
		// server's own session is used instead.
		treeName = DomainName.strip(sess.getDomainName());
	    }
	}
	catch (Exception e)
	{
	    treeName = null;
	}
	// When the session route fails, the tree is read from CONN_TREE_NAME of a matching server
	// session; if no manager could be made this gives null.
	if (treeName == null)
	{
	    // try the other method for getting the tree name
	    treeName = getServersTreeName(sessionManager, serverName);
	}
	if ((treeName != null) && (treeName.startsWith("com.novell.service")))
	{
	    System.out.println("NSIAuthenticator.jndiGetTreeName:bogus tree name returned -- using alternate method.");
	    treeName = getServersTreeName(sessionManager, serverName);
	}
    }

    /*
     * This function will get the partition name for the domain string passed in.
     *
     * @returns	null -- If a tree name could not be obtained from the domain string.
     * 		A string containing the partition name for the domain string passed in.
     *
     * @param	domain -- The domain name to get the corresponding tree/partition for.
     */
    public static String getTreeName(String domain)
    {
	// Takes the parent of the domain's NDS session as the tree, stripped by DomainName.strip; only
	// session errors are turned into null.
	if ((domain == null) || (domain.equals("")))
	    return(null);
	Session session = null;
	String val = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    SessionManager sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);

	    Session sess = sessionManager.getSession("com.novell.service.session.nds.NDSInitialSession");
	    sess = sess.getSession(domain);
	    session = sess.getParent();
	    val = DomainName.strip(session.getDomainName());
	}
	catch (SessionException e)
	{
	    val = null;
	}
	return(val);
    }

    /*
     * This function will get the server context string for the domain string passed in.
     *
     * @returns	null -- If the context could not be obtained.
     *		A string containing the context string for the domain. Should be in the
     * 		format similar to: "ou.o"
     *
     * @param	domain -- The domain name for the server which you want to get the context for.
     */
    public static String getServerContext(String domain)
    {
	// The tree is found first because the name parser needs it.
	String tn = getTreeName(domain);
	if ((tn == null) || (tn.equals("")))
	{
	    return(null);
	}
	return(getServerContext(domain, tn));
    }

    /*
     * This function will get the server context string for the domain string passed in.
     *
     * @returns	null -- If the context could not be obtained.
     *		A string containing the context string for the domain. Should be in the
     * 		format similar to: "ou.o"
     *
     * @param	domain -- The domain name for the server which you want to get the context for.
     * @param	tree -- The tree name corresponding to the domain passed in.
     */
    public static String getServerContext(String domain, String tree)
    {
	if ((domain == null) || (domain.equals("")) || (tree == null) || (tree.equals("")))
	    return(null);
	String servContext = null;
	SessionManager  sessionManager = null;
	GetServerDN ssd = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");

	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	    Session sess = sessionManager.getSession("com.novell.service.session.nds.NDSInitialSession");
	    sess = sess.getSession(domain);
	    // The GetServerDN service gives the server's full distinguished name, which is parsed with
	    // the tree's name rules; getPrefix(size - 1) keeps every parsed component but the last.
	    ssd = (GetServerDN)(sess.getService("com.novell.service.session.xplat.GetServerDN.1029834512"));
	    String serverDN = ssd.getServerDN();
	    NameParser parser = new NdsNameParser(tree);
            Name preName = parser.parse(serverDN);
            String s = preName.getPrefix(preName.size()-1).toString();
	    if (s != null)
		servContext = s;
	}
	catch (SessionException e)
	{
	    servContext = null;
	}
	catch (NamingException nme)
	{
	    servContext = null;
	}
	return(servContext);
    }

    /**
     * Get the context of the server on which the local host is running.
     * This method also sets the treeName variable by calling jndiGetTreeName()
     * if it is not set yet.
     *
     */
    private static void jndiGetServerContext()
    {
	// Same lookup as getServerContext(domain, tree) but for the cached local server, storing into
	// the static serverContext; the tree name is resolved after the server DN is read because the
	// parser needs it. Errors other than session and naming ones reach getServerContext(), which
	// ignores them.
	if (serverName == null)
	{
	    serverName = getServer();
	    if (serverName == null)
		return;
	}


	GetServerDN ssd = null;
	SessionManager sessionManager = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory",  "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");

	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	    Session sess = sessionManager.getSession("com.novell.service.session.nds.NDSInitialSession");

	    sess = sess.getSession(serverName);
	    ssd = (GetServerDN)(sess.getService("com.novell.service.session.xplat.GetServerDN.1029834512"));
	    String serverDN = ssd.getServerDN();
	    if (treeName == null)
		jndiGetTreeName();
	    NameParser parser = new NdsNameParser(treeName);
	    Name preName = parser.parse(serverDN);
	    String s = preName.getPrefix(preName.size()-1).toString();
	    if (s != null)
		serverContext = s;
	}
	catch (SessionException e)
	{
	    serverContext = null;
	}
	catch (NamingException nme)
	{
	    serverContext = null;
	}
    }

    /**
     * Set the context of the server where the local host is running by
     * searching the tree for the server object.
     *
     */
    private static void jndiGetServerContextOld()
    {
	String servContext = null;

	// Searches the whole tree for an NCP Server object named serverName; if several match, the
	// last one found wins, and the context is its parsed distinguished name minus the last
	// component.
	if (treeName == null)
	    jndiGetTreeName();

	DirContext context = null;
	try
	{
	    Hashtable newEnv = getEnvironmentInstance(treeName);
	    context = new InitialDirContext(newEnv);

	    String filter = "(&(CN=" + serverName + ")(Object Class=NCP Server))";
	    SearchControls ctls = new SearchControls();

	    // Subtree scope with no attributes but the objects themselves, which supply the
	    // distinguished names.
	    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	    ctls.setReturningObjFlag(true);
	    String[] ids = {};
	    ctls.setReturningAttributes(ids);
	    NamingEnumeration answer = context.search("", filter, ctls);
	    while (answer.hasMore())
	    {
		SearchResult sr = (SearchResult)answer.next();
		NdsObject ndsobj = (NdsObject)sr.getObject();
		NameParser myParser = ((Context)ndsobj).getNameParser("");
		Name mainName = myParser.parse(ndsobj.getDistinguishedName());
           	servContext = mainName.getPrefix(mainName.size()-1).toString();
	    }
	    answer.close();
	    if (servContext != null)
		serverContext = servContext;
	}
	catch (NamingException ne1)
	{
	    ne1.printStackTrace();
	    serverContext = null;
	}
	finally
	{
	    // The context is closed whether or not the search worked.
	    try { if (context != null) context.close(); } catch (NamingException ne2) { }
	}
    }


    /**
     * getTreeName returns the NDS tree name that the installer is running in.
     * The returned value will be null if we could not find a tree name. It first checks
     * the "Tree Name" value of the response file, and failing that, looks the tree
     * name up through the server's session.
     *
     * @return the name of the NDS tree the installer is running in or null
     */
     public static String getTreeName()
     {
	// Lookup order: cached value, the response file's Tree Name under NWI:NDS, then the server
	// session; an empty result at any step counts as none and ends as null.
	if ((treeName != null) && (!treeName.equals("")))
		return(treeName);
	ToolKit toolkit = new ToolKit();
	ResponseFile responseFile = toolkit.getResponseFile();
	if (responseFile != null)
	{
		treeName = responseFile.getString("NWI:NDS", "Tree Name");
		if ((treeName != null) && (!treeName.equals("")))
			return(treeName);
	}
	jndiGetTreeName();
	if ((treeName != null) && (treeName.equals("")))
	    treeName = null;
	return(treeName);
     }

     /*
      * getServerName
      *
      *  Note:  This method returns null if no server name was obtainable.
      *
      */
     public static String getServerName()
     {
	// Returns the cached server name or asks getServer; a null result is not cached, so the next
	// call asks again.
	if ((serverName != null) && (!serverName.equals("")))
		return(serverName);
	serverName = getServer();
	if ((serverName != null) && (serverName.equals("")))
	    serverName = null;
	return(serverName);
     }

     /**
      * getServerContext returns the context in the NDS tree that the installer needs
      * to log into in order to continue. The returned value will be null if we could not find a
      * context. It first checks the "Server Context" value of the response file, and failing
      * that, looks the context up through the server's session or a search of the tree.
      *
      * @return the context that the installer needs to log into or null
      */
     public static String getServerContext()
     {
	// Lookup order: cached value, the response file's Server Context under NWI:NDS, the server's
	// GetServerDN service, then a tree search; any error from the service lookup is ignored so the
	// search still runs.
	if (serverContext != null)
	    return(serverContext);
	ToolKit toolkit = new ToolKit();
	ResponseFile responseFile = toolkit.getResponseFile();
	if (responseFile != null)
	{
		serverContext = responseFile.getString("NWI:NDS", "Server Context");
		if ((serverContext != null) && (!serverContext.equals("")))
		{
			// Example: .ou.o becomes ou.o.
			if (serverContext.startsWith("."))
			    serverContext = serverContext.substring(1, serverContext.length());
			return(serverContext);
		}
	}
	try
	{
	    jndiGetServerContext();
	}
	catch (Throwable t)
	{
	}
	if ((serverContext == null) || (serverContext.equals("")))
	    jndiGetServerContextOld();
	if ((serverContext != null) && (serverContext.equals("")))
	    serverContext = null;
	return(serverContext);
     }

     /**
      * setServerContext sets the context so that methods like getUserWithAdminRights do not
      * have to rely on finding the correct information.
      *
      * @param String containing the context that the installer needs to log into
      */
    public void setServerContext(String serverContext)
    {
	// An instance setter for a static field, so every instance and the static lookups see the
	// value; an empty string is stored as null, which makes getServerContext look it up again.
	if ((serverContext != null) && (serverContext.equals("")))
	    serverContext = null;
	NSIAuthenticator.serverContext = serverContext;
    }

     /**
      * setTreeName sets the tree name so that methods like getUserWithAdminRights do not
      * have to rely on finding the correct information.
      *
      * @param String containing the tree name to log into
      */
    public void setTreeName(String treeName)
    {
	// Same empty-to-null rule; a null tree makes getTreeName look the name up again.
	if ((treeName != null) && (treeName.equals("")))
	    treeName = null;
	NSIAuthenticator.treeName = treeName;
    }

     /**
      * setServerName sets the servername so that methods like getServerContext do not
      * have to rely on finding the correct information.
      *
      * @param String containing the server name to log into
      */
    public void setServerName(String s)
    {
	// Same empty-to-null rule; a null name makes the lookups ask getServer again.
	if ((s != null) && (s.equals("")))
	    s = null;
	NSIAuthenticator.serverName = s;
    }

    /**
	Static accessors for the stored server context, tree name and server name.
	They return the stored values without looking anything up.
    */

    public static String getServerContextVariable()
    {
     // No lookup is made; null means nothing has been set or found yet.
     return(serverContext);
    }

    public static String getTreeNameVariable()
    {
     return(treeName);
    }

    public static String getServerNameVariable()
    {
     return(serverName);
    }

    /**
     * Static counterparts of the instance setters, with the same empty-to-null rule.
     */
    public static void setServerContextVariable(String serverContext)
    {
	if ((serverContext != null) && (serverContext.equals("")))
	    serverContext = null;
	NSIAuthenticator.serverContext = serverContext;
    }

    public static void setTreeNameVariable(String treeName)
    {
	if ((treeName != null) && (treeName.equals("")))
	    treeName = null;
	NSIAuthenticator.treeName = treeName;
    }

    public static void setServerNameVariable(String s)
    {
	if ((s != null) && (s.equals("")))
	    s = null;
	NSIAuthenticator.serverName = s;
    }

    /**
     * Joins user and context with exactly one dot between them. Example: admin with .ou.o gives
     * admin.ou.o, and admin. with ou.o gives the same; a null user gives null and an empty context
     * returns the user alone.
     */
    private String buildAdminID(String userName, String context)
    {
	if (userName == null)
	    return(null);
	if ((context == null) || (context.equals("")))
	    return(userName);
	String adminID = null;
	String tmpString = null;
	String onlyUserName = userName;
	if (!onlyUserName.endsWith("."))
	    onlyUserName = onlyUserName + ".";
	tmpString = context;
	if (tmpString.startsWith("."))
	    tmpString = tmpString.substring(1);
	adminID = onlyUserName + tmpString;
	return(adminID);
    }

    /**
     * validateAdminConnection logs into the tree with the user stored as "adminID"
     * in CpData if there is no authenticated connection to the tree yet.
     *
     */
    public void validateAdminConnection()
    {
	System.out.println("NSIAuthenticator.validateAdminConnection:Entering with tree: " + treeName);
	// Does nothing before getUserWithAdminRights has run, without a tree name, or while the tree
	// is already authenticated.
	if (inited == false)
	{
	    System.out.println("NSIAuthenticator.validateAdminConnection:exiting due to !inited.");
	    return;
	}
	if ((treeName == null) || (treeName.equals("")))
	{
	    System.out.println("NSIAuthenticator.validateAdminConnection:exiting due to a null tree name.");
	    return;
	}
	if (isAuthenticated(treeName) == true)
	{
	    System.out.println("NSIAuthenticator.validateAdminConnection:authentication state: TRUE");
	    return;
	}
	else
	    System.out.println("NSIAuthenticator.validateAdminConnection:authentication state: FALSE");
	// Logs in again as the stored adminID with its password from CpData; the result is only
	// printed.
	String adminUser = CpData.getData("adminID");
	if ((adminUser == null) || (adminUser.equals("")))
	{
	    System.out.println("NSIAuthenticator.validateAdminConnection:exiting due to null admin user.");
	    return;
	}
	String password = CpData.getDataUTF8(adminUser);
	boolean result = loginToDomain(TREE, treeName, adminUser, password);
	System.out.println("NSIAuthenticator.validateAdminConnection:login status for tree " + treeName + " with user " + adminUser + " is: " + result);
    }

    /**
     * Runs at the start of every getUserWithAdminRights call, so whenever the scenario check
     * passes the remembered user replaces any stored adminID.
     */
    private void setCpDataForUpgradeCase()
    {
	// Copies the remembered upgrade user into the "adminID" CpData mapping.
	if (Util.validateScenario() == false)
	{
	    return;
	}

	String userName = CpData.getData("RUSER");
	if (isEmpty(userName) == true)
	{
	    // The remembered user name is empty, so leave this alone.
	    return;
	}
	// RCONTEXT may be empty; buildAdminID then uses the user name alone.
	String context = CpData.getData("RCONTEXT");

	// Note that the password is forced into an empty string as it cannot be null.
	String pw = CpData.getDataUTF8("RPWORD");
	if (pw == null)
	  pw = "";

	String adminUser = buildAdminID(userName, context);

	System.out.println("Full user name: " + adminUser);
	CpData.setData("adminID", adminUser);
	CpData.setDataUTF8(adminUser, pw);
    }

    /**
     * getUserWithAdminRights returns a user that has supervisor rights over the given
     * context (or the server context if none is given). Stored users are tried first;
     * failing that, the user is asked to log in until a user with enough rights is
     * given or the dialog is canceled.
     *
     * @param ctx the context the user must have supervisor rights over, or null
     * @param message the description shown in the login dialog, or null
     * @return the full name of the user, or null
     */
    public String getUserWithAdminRights(String ctx, String message)
    {
	// Steps: refresh the upgrade mapping, make sure the tree name is known, find the server
	// context, seed the cache on the first call, then try cached users, then the stored adminID,
	// then the login dialog.
	setCpDataForUpgradeCase();
	System.out.println("NSIAuthenticator.getUserWithAdminRights: TreeName: " + treeName + " serverContext: " + serverContext + " ctx: " + ctx + " Message: " + message + " Inited: " + inited);
	String adminUser = null;
	ToolKit toolkit = new ToolKit();
	ResponseFile responseFile = toolkit.getResponseFile();
	if (responseFile != null)
	    responseFile.putString(null, null, null);
	// No tree name means no rights check is possible, so null is returned before anything is
	// cached.
	if ((treeName == null) || (treeName.equals("")))
	{
	    getTreeName();
	    System.out.println("NSIAuthenticator.getUserWithAdminRights: getTreeName: " + treeName);
	}
	if ((treeName == null) || (treeName.equals("")))
	{
	    System.out.println("NSIAuthenticator.getUserWithAdminRights:returning due to null tree name.");
	    System.out.println("  ctx=" + ctx + "  msg=" + message);
	    return(null);
	}
	if ((serverContext == null) || (serverContext.equals("")))
	{
	    getServerContext();
	    System.out.println("NSIAuthenticator.getUserWithAdminRights: TreeName: " + treeName + " getServerContext: " + serverContext);
	}
	// First-call setup; the cache vectors exist only after this block has run once.
	if (inited == false)
	{
	    inited = true;
	    userNameV = new Vector();
	    contextV = new Vector();
	    // Silent installs wait 20000 ms before reading CpData.
	    if (toolkit.isSilentInstall())
		Util.delay(20000L);
	    String storedAdmin = CpData.getData("adminID");
	    System.out.println("NSIAuthenticator.getUserWithAdminRights: TreeName " + treeName + "  CpData.getData  adminID: " + storedAdmin);
	    // When Util.getOSType() is not 1 and no admin is stored, an existing login session for the
	    // tree supplies the user name, context and password, which are saved as adminID.
	    if ((Util.getOSType() != 1) && ((storedAdmin == null) || (storedAdmin.equals(""))))
	    {
		System.out.println("NSIAuthenticator.getUserWithAdminRights:windows:Searching for session...");
		AuthenticationSession existingSession = new AuthenticationSession().getSession(treeName);
		if (existingSession != null)
		{
		    storedAdmin = buildAdminID(existingSession.getUserName(), existingSession.getUserContext());
		    System.out.println("NSIAuthenticator.getUserWithAdminRights:iUserName: " + existingSession.getUserName());
		    System.out.println("NSIAuthenticator.getUserWithAdminRights:iUserContext: " + existingSession.getUserContext());
		    System.out.println("NSIAuthenticator.getUserWithAdminRights:tempStr: " + storedAdmin);
		    if ((storedAdmin != null) && (!storedAdmin.equals("")))
		    {
			CpData.setData("adminID", storedAdmin);
			CpData.setDataUTF8(storedAdmin, existingSession.getPassword());
		    }
		}
		else
		    System.out.println("Could not find an existing session.");
	    }
	    // Cached names start with a dot, and the password is copied to the dotted key so both
	    // spellings find it. Example: admin.ou.o becomes .admin.ou.o.
	    if (storedAdmin != null)
	    {
		if (storedAdmin.startsWith("."))
		    adminUser = storedAdmin;
		else
		{
		    adminUser = "." + storedAdmin;
		    CpData.setDataUTF8(adminUser, CpData.getDataUTF8(storedAdmin));
		}
		// With no server context yet, the tree is logged into as this admin and the context lookup
		// is tried again after a successful login.
		if (serverContext == null)
		{
		    String password = CpData.getDataUTF8(adminUser);
		    boolean result = loginToDomain(TREE, treeName, adminUser, password);
		    System.out.println("NSIAuthenticator.getUserWithAdminRights:login status for tree " + treeName + " with user " + adminUser + " is: " + result);
		    if (result)
			getServerContext();
		}
	    }
	    // The stored admin is cached only when a context is known to pair it with.
	    if ((adminUser != null) && (serverContext != null))
	    {
		userNameV.addElement(adminUser);
		contextV.addElement(serverContext);
	    }
	}
	System.out.println("NSIAuthenticator.getUserWithAdminRights: TreeName" + treeName + "  serverContext: " + serverContext);
	String checkContext;
	// An explicit ctx wins over the server context; with neither, the cached users are not tried.
	if ((ctx != null) && (!ctx.equals("")))
	    checkContext = ctx;
	else
	    checkContext = serverContext;
	if (checkContext != null)
	{
	    // The tree state is read once, before any login the loops below make.
	    boolean authenticated = isAuthenticated(treeName);
	    System.out.println("NSIAuthenticator.getUserWithAdminRights: Checking connection status for tree " + treeName + " status: " + authenticated + " Context: " + checkContext);
	    // A context that already has a user is answered while the tree is authenticated and that
	    // user has the rights.
	    for (int i = 0; i < contextV.size(); i++)
	    {
		if ((checkContext.equals(contextV.elementAt(i))) && (authenticated) && (hasSuperRights((String)userNameV.elementAt(i), checkContext, treeName)))
		{
		    System.out.println("NSIAuthenticator.getUserWithAdminRights (c=ok):found user = " + userNameV.elementAt(i));
		    return((String)userNameV.elementAt(i));
		}
	    }
	    // Second pass: any cached user may also have rights here; if not, or the tree is not
	    // authenticated, that user is logged in again with its stored password and checked once
	    // more. Each loginToDomain clears the earlier tree login first, so every attempt replaces
	    // the previous one.
	    for (int i = 0; i < userNameV.size(); i++)
	    {
		String user = (String)userNameV.elementAt(i);
		if ((hasSuperRights(user, checkContext, treeName)) && (authenticated))
		{
		    System.out.println("NSIAuthenticator.getUserWithAdminRights (c=ok):found user 2: " + user + " context: " + checkContext + " treeName: " + treeName);
		    return(user);
		}
		String password = CpData.getDataUTF8(user);
		boolean result = loginToDomain(TREE, treeName, user, password);
		System.out.println("NSIAuthenticator.getUserWithAdminRights:login 2 tree: " + treeName + " with user " + user + " context: " + checkContext + " status: " + result);
		if ((result) && (hasSuperRights(user, checkContext, treeName)))
		{
		    System.out.println("NSIAuthenticator.getUserWithAdminRights (c=ok):found user 3 = " + user);
		    return(user);
		}
	    }
	}
	JFrame msgPopupFrame = toolkit.getCurrentFrame();
	PropertiesMsgFile msgFile = toolkit.getMsgFile();
	// Without a current frame, a new one is placed at the screen center using its current bounds.
	if (msgPopupFrame == null)
	{
	    // center the new frame on the screen
	    msgPopupFrame = new JFrame();
	    Rectangle bounds = msgPopupFrame.getBounds();
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    msgPopupFrame.setLocation((screenSize.width - bounds.width) / 2, (screenSize.height - bounds.height) / 2);
	}
	String loginMessage;
	// The caller's message is shown as is; otherwise the default dialog text is formatted with an
	// empty argument.
	if ((message != null) && (!message.equals("")))
	    loginMessage = message;
	else
	{
	    Object[] args = { "" };
	    loginMessage = msgFile.getMessage("NSIAuthenticator.LoginDialogMessage", args);
	}
	String adminID = CpData.getData("adminID");
	String adminPassword = null;
	if ((adminID != null) && (!adminID.equals("")))
	    adminPassword = CpData.getDataUTF8(adminID);
	// Before prompting, a stored adminID with a non-empty password is tried without the dialog:
	// the trimmed id is split at its first dot into name and context, e.g. .admin.ou.o gives admin
	// and ou.o; an id without a dot skips this step.
	if ((adminID != null) && (!adminID.equals("")) && (adminPassword != null) && (!adminPassword.equals("")))
	{
	    String originalAdminID = new String(adminID);
	    String trimmedID = removeLeadingDotAndTrimString(adminID);
	    int dotIdx = trimmedID.indexOf(".");
	    if (dotIdx != -1)
	    {
		AuthenticationSession storedSession = new AuthenticationSession();
		storedSession.setLoginDescription(loginMessage);
		storedSession.setTreeName(treeName);
		storedSession.setDomainType(AS_NDS);
		storedSession.setUserName(trimString(trimmedID.substring(0, dotIdx)));
		storedSession.setUserContext(trimString(trimmedID.substring(dotIdx + 1)));
		storedSession.setPassword(trimString(adminPassword));
		// Any current authentication is ended before establishing the stored user.
		storedSession.terminateAuthentication();
		System.out.println("NSIAuthenticator.getUserWithAdminRights: terminate and establish authentication. User: " + storedSession.getUserName() + " Context: " + storedSession.getUserContext());
		if (storedSession.establishAuthentication(false))
		{
		    if (checkContext == null)
		    {
			getServerContext();
			checkContext = serverContext;
		    }
		    String fullName = makeFullNdsName(storedSession.getUserName(), storedSession.getUserContext());
		    // On success the stored id is returned in its original spelling, leading dot included,
		    // and is not added to the cache.
		    if ((checkContext != null) && (hasSuperRights(fullName, checkContext, treeName)))
			return(originalAdminID);
		}
	    }
	}
	// The dialog keeps the tree and domain type fixed and lets the user name be edited.
	AuthenticationSession loginSession = new AuthenticationSession();
	loginSession.setLoginDescription(loginMessage);
	loginSession.setTreeName(treeName);
	loginSession.setDomainType(AS_NDS);
	loginSession.setAllowEditTreeName(false);
	loginSession.setAllowEditUserName(true);
	loginSession.setAllowEditDomainType(false);
	// Repeats until cancel, which returns null, or until the entered user has supervisor rights
	// over checkContext; each refusal shows the insufficient-rights box. If checkContext is still
	// null, no entry passes the check.
	while (true)
	{
	    LoginUIDialog dialog = new LoginUIDialog(getLoginTitle(), msgPopupFrame, loginSession);
	    if (dialog.getCancel())
	    {
		System.out.println("NSIAuthenticator.getUserWithAdminRights:returning due to login gui cancel.");
		return(null);
	    }
	    if (checkContext == null)
	    {
		getServerContext();
		checkContext = serverContext;
	    }
	    AuthenticationSession enteredSession = dialog.getAuthenticationSession();
	    String fullName = makeFullNdsName(enteredSession.getUserName(), enteredSession.getUserContext());
	    if ((checkContext != null) && (hasSuperRights(fullName, checkContext, treeName)))
	    {
		// Accepted names are stored with a leading dot in the cache and as adminID, with the
		// password under that name (empty if none), so later calls and validateAdminConnection
		// reuse them.
		String dottedName;
		if (fullName.startsWith("."))
		    dottedName = fullName;
		else
		    dottedName = "." + fullName;
		userNameV.addElement(dottedName);
		contextV.addElement(checkContext);
		CpData.setData("adminID", dottedName);
		CpData.setDataUTF8(dottedName, enteredSession.getPassword() == null ? "" : enteredSession.getPassword());
		System.out.println("NSIAuthenticator.getUserWithAdminRights found user = " + dottedName);
		return(dottedName);
	    }
	    new MessageBox(msgPopupFrame, msgFile.getMessage("NSIAuthenticator.InsufficientRightsTitle"), msgFile.getMessage("NSIAuthenticator.InsufficientRightsText"));
	}
    }

    public static String makeFullNdsName(String userName, String context)
    {
	// Unlike buildAdminID, a user name that already starts with a dot is taken as complete and the
	// context is ignored. Example: admin with .ou.o gives admin.ou.o; .admin.o with ou.o stays
	// .admin.o.
	if (userName == null)
	    return(null);
	if ((context == null) || (context.equals("")))
	    return(userName);
	String tmpString = context;
	if (userName.startsWith("."))
	    return(userName);
	String onlyUserName;
	if (!userName.endsWith("."))
	    onlyUserName = userName + ".";
	else
	    onlyUserName = userName;
	if (tmpString.startsWith("."))
	    tmpString = tmpString.substring(1);
	return(onlyUserName + tmpString);
    }

    public boolean hasSuperRights(String user, String context, String tree)
    {
	// A JNDI context for the tree is built per call and closed in the finally block; the user's
	// effective rights on the context object decide the result.
	Hashtable env = new Properties();
	env.put("java.naming.factory.initial", "com.novell.service.nds.naming.NdsInitialContextFactory");
	env.put("java.naming.provider.url", tree);
	Context initCtx;
	try
	{
	    initCtx = new InitialDirContext(env);
	}
	catch (Exception e)
	{
	    System.out.println("NSIAuthenticator.hasSuperRights: Exception getting initial context");
	    System.out.println("  user=" + user + "  context=" + context + "  treeName=" + tree);
	    e.printStackTrace();
	    return(false);
	}
	NdsObjectRights rights;
	try
	{
	    NdsObject userObject;
	    // A leading dot is removed from the user name before lookup; the context name is used as
	    // given.
	    if (user.startsWith("."))
		userObject = (NdsObject)initCtx.lookup(user.substring(1));
	    else
		userObject = (NdsObject)initCtx.lookup(user);
	    rights = ((NdsObject)initCtx.lookup(context)).getObjectEffectiveRights(userObject);
	}
	catch (NamingException e)
	{
	    System.out.println("NSIAuthenticator.hasSuperRights: NAMING EXCEPTION");
	    System.out.println("  user=" + user + "  context=" + context + "  treeName=" + tree);
	    e.printStackTrace();
	    return(false);
	}
	catch (NDSException e)
	{
	    System.out.println("NSIAuthenticator.hasSuperRights: NDS EXCEPTION");
	    System.out.println("  user=" + user + "  context=" + context + "  treeName=" + tree);
	    e.printStackTrace();
	    return(false);
	}
	finally
	{
	    try { initCtx.close(); } catch (NamingException e) { }
	}
	// Only the supervisor right counts; any lookup or rights error above has already given false.
	if (rights.hasSupervisor())
	    return(true);
	return(false);
    }

    private boolean getManualMode()
    {
	String express;

	ToolKit toolkit = new ToolKit();
	ResponseFile rf = toolkit.getResponseFile();
	// Manual only when the response file's Express value under NWI:Install Options is FALSE,
	// ignoring case; no file or no value means express.
	if (rf != null)
	{
	  express = rf.getString("NWI:Install Options", "Express");
	  if ((express != null) && (express.equalsIgnoreCase("FALSE")))
	    {
	    System.out.println("NSIAuthenticator.getManualMode:manual mode: true");
	    return(true);
         }
	}
	System.out.println("NSIAuthenticator.getManualMode:manual mode: false");
	return(false);
    }

    /**
     * upgradeReConnect() will handle the full up - down - recycle -up sequence of
     * connecting to a server.
     *
     */
    public int upgradeReConnect()
    {
	// Returns 0 once the server is reachable again and -1 on any give-up. In express mode it first
	// waits for the server to go down and come up; in manual mode bigRC stays -1 and the user is
	// asked straight away.
	boolean manualMode = getManualMode();
	int bigRC = -1;
	String serverName = ToolKit.getDefaultToolKit().getServerName();
	if (manualMode == false)
	{
	    System.out.println("NSIAuthenticator.upgradeReConnect:Server from ToolKit: " + serverName);
	    if (serverName == null)
	    {
		System.out.println("NSIAuthenticator.upgradeReConnect:server from Toolkit was null.");
		return(-1);
	    }
	    // The down and up actions are shown with their wait messages; their retCode decides the
	    // next step, and an exception counts as -1.
	    ServerDownAction downAction = new ServerDownAction(this, serverName);
	    try
	    {
		downAction.display(myGetMessage("NSIAuthenticator.WaitServerDown", serverName));
		bigRC = downAction.retCode;
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
		bigRC = -1;
	    }
	    // If the down wait failed, Ok goes on to the up wait and anything else gives up.
	    if (bigRC != 0)
	    {
		int buttonChoice = displayBox(myGetMessage("NSIAuthenticator.WaitServerDownError", serverName));
		if (buttonChoice != 0)
		    return(-1);
	    }

	    ServerUpAction upAction = new ServerUpAction(this, serverName);
	    try
	    {
		upAction.display(myGetMessage("NSIAuthenticator.WaitServerUp", serverName));
		bigRC = upAction.retCode;
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
		bigRC = -1;
	    }

	    // After a failed up wait only diagnostics are printed; the password itself is masked.
	    if (bigRC != 0)
	    {
	    System.out.println("NSIAuthenticator.upgradeReConnect: auto reconnect failed");

		if (rebootSession != null)
		{
		    System.out.println("NSIAuthenticator.upgradeReConnect Tree Name " + rebootSession.getTreeName());
		    System.out.println("NSIAuthenticator.upgradeReConnect Server Name " + rebootSession.getServerName());
		    System.out.println("NSIAuthenticator.upgradeReConnect Domain Type " + rebootSession.getDomainType());
		    System.out.println("NSIAuthenticator.upgradeReConnect Domain Address Type " + rebootSession.getDomainAddressType());
		    System.out.println("NSIAuthenticator.upgradeReConnect Domain Address " + rebootSession.getDomainAddress());
		    System.out.println("NSIAuthenticator.upgradeReConnect Domain Address Type " + rebootSession.getDomainAddressType());
		    System.out.println("NSIAuthenticator.upgradeReConnect User Name " + rebootSession.getUserName());
		    System.out.println("NSIAuthenticator.upgradeReConnect User Context " + rebootSession.getUserContext());
		    if (rebootSession.getPassword() != null)
		  	System.out.println("NSIAuthenticator.upgradeReConnect Password ######");
		    else
		  	System.out.println("NSIAuthenticator.upgradeReConnect Password null");
		}
	    }
	}

	// Loops until a login works: LOGIN authenticates rebootSession, WORKSTATION_LOGIN accepts a
	// reconnect made outside this code after the user confirms it, and Cancel ends with -1.
	while (bigRC != 0)
	{
	    int bc = displayChoiceBox(serverName, manualMode);
	    if (bc == LOGIN)
	    {
		// Built once from the remembered upgrade data in CpData and reused on later rounds, where
		// only the prompt is switched on again; a missing password is sent as empty.
		if (rebootSession == null)
		{
		    rebootSession = new AuthenticationSession();
		    rebootSession.setTreeName(CpData.getData("RTREE"));
		    rebootSession.setServerName(serverName);
		    rebootSession.setDomainType(AS_NDS);
		    rebootSession.setDomainAddressType(CpData.getData("RDOMAINTYPE"));
		    rebootSession.setDomainAddress(CpData.getData("RIPADDRESS"));
		    rebootSession.setUserName(CpData.getData("RUSER"));
		    rebootSession.setUserContext(CpData.getData("RCONTEXT"));

		    String pwd = CpData.getDataUTF8("RPWORD");
		    if (pwd == null)
		        pwd = "";
		    rebootSession.setPassword(pwd);
		    rebootSession.setPromptFlag(true);
		    rebootSession.setForceAuthentication(true);
		    rebootSession.setLoginDescription(myGetMessage("LoginPrompter.LoginToPath", serverName));
		    rebootSession.setAllowEditTreeName(true);
		    rebootSession.setAllowEditContext(true);
		    rebootSession.setAllowEditUserName(true);
		    rebootSession.setAllowEditDomainType(false);
		    rebootSession.setAllowEditServerName(false);
		}
		else
		{
		    rebootSession.setPromptFlag(true);
		}
		int retValue = rebootSession.authenticate();
		if (retValue == 0)
		    bigRC = 0;
	    }
	    else if (bc == WORKSTATION_LOGIN)
	    {
		int buttonChoice = displayBox(myGetMessage("NSIAuthenticator.MakeSureReconnect", serverName));
		if (buttonChoice == 0)
		{
		    // This route counts only when the server's sys volume can be listed and the server
		    // reports as authenticated.
		    boolean success = doLookup(serverName);
		    if (success && isAuthenticated(serverName))
			bigRC = 0;
		    else
			bigRC = -1;
		}
		else
		{
		    return(-1);
		}
	    }
	    else
	    {
		return(-1);
	    }
	}

	return(0);
    }

    final int serverDownProcess(String serverName)
    {
	// Waits 15000 ms, then checks every 10000 ms until isServerDown is true, giving up with -1
	// after 300000 ms from the start or 30 failed checks; with those delays the time limit is
	// passed after about 29 failed checks, just before the count of 30.
	boolean doesNotAutoReconnect = false;
	int counter = 0;
	boolean status = false;
	long tmStart = (new Date()).getTime();

	Util.delay(15000);
	while (status == false)
	{
	    if (isServerDown(serverName) == true)
	      break;
	    System.out.println("Server is not yet down -- waiting 15 seconds to check again.");
	    Util.delay(10000);
	    long now = (new Date()).getTime();
	    if ((now - tmStart) > 300000)
	    {
		doesNotAutoReconnect = true;
		break;
	    }

	    counter++;

	    if (counter >= 30)
	    {
		doesNotAutoReconnect = true;
		break;
	    }
	}
	if (doesNotAutoReconnect == true)
	{
	    return(-1);
	}
	return(0);
    }

    private AuthenticationSession nisLoggedIn(String serverName)
    {
	// Looks through all AuthenticationSession logins for one whose server name matches ignoring
	// case, returning the first such one or null.
	if (isEmpty(serverName) == true)
	    return(null);
	AuthenticationSession as = new AuthenticationSession();
	AuthenticationSession[] sessions = as.getAllSessions();
	if ((sessions == null) || (sessions.length == 0))
	    return(null);
	for (int i = 0; i < sessions.length; i++)
	{
	    if (serverName.equalsIgnoreCase(sessions[i].getServerName()))
		return(sessions[i]);
	}
	return(null);
    }

    final int serverUpProcess(String serverName)
    {

	boolean doesNotAutoReconnect = false;
	int counter = 0;
	int rc = 0;
	long tmStart = (new Date()).getTime();
	// nineMinutes - 120000 gives a 420000 ms limit, but tmStart is read before the five 60000 ms
	// waits below, so about 120000 ms remain for retries, roughly twelve 10-second rounds.
	long nineMinutes = 540000;
	System.out.println("Giving the server " + serverName + " some time to reboot.");
	Util.delay(60000);
	System.out.println("Waited 1 minute...");
	Util.delay(60000);
	System.out.println("Waited 2 minutes...");
	Util.delay(60000);
	System.out.println("Waited 3 minutes...");
	Util.delay(60000);
	System.out.println("Waited 4 minutes...");
	Util.delay(60000);
	System.out.println("Waited 5 minutes...");
	// Old connections are cleaned up before the reconnect attempts.
	Util.runWindowsProgramToCleanUpOldConnections();

        // if NIS is connecting to this server, then it will do the login for us...
        rebootSession = nisLoggedIn(serverName);

	// The result, null or not, has replaced rebootSession, which upgradeReConnect logs and reuses
	// if this process fails.
	if (rebootSession != null)
	{
	    System.out.println("NSIAuthenticator.serverUpProcess  NIS logged in previously.");
	    // No dialog during these automatic attempts.
	    rebootSession.setPromptFlag(false);
	    while (true)
	    {
		boolean lookupOK = doLookup(serverName);
		// Authentication is attempted once the sys volume can be listed, or regardless after more
		// than 30 rounds; success needs a login when not authenticated and then a successful list,
		// and it sets LOGIN_DONE to 1 in CpData.
		if ((lookupOK) || (counter > 30))
		{
		    boolean auth = isAuthenticated(serverName);
		    System.out.println("Authentication state for server " + serverName + " is: " + auth);
		    if (auth == false)
		    {
			rc = rebootSession.authenticate();
			if (rc == 0)
			{
			    System.out.println("Login ok. Doing list...");
			    lookupOK = doLookup(serverName);
			    if (lookupOK)
			    {
				CpData.setData(LOGIN_DONE,"1");
				return(0);
			    }
			}
		    }
		    else
		    {
			System.out.println("Already logged in. Doing list...");
			lookupOK = doLookup(serverName);
			if (lookupOK)
			{
			    CpData.setData(LOGIN_DONE,"1");
			    return(0);
			}
		    }
		}
		System.out.println("NSIAuthenticator.serverUpProcess Waiting 10 seconds to try logging in again.  Count= " + counter);
		Util.delay(10000);

		long now = (new Date()).getTime();
		// Final attempt at the time limit: a failed list overrides a reported authenticated state
		// so authenticate is called anyway; if this try fails the loop ends and -1 is returned.
		if ((now - tmStart) > (nineMinutes - 120000))
		{
		    doesNotAutoReconnect = true;
		    boolean auth = isAuthenticated(serverName);
		    System.out.println("Authentication state for server " + serverName + " is: " + auth);
		    lookupOK = doLookup(serverName);
		    if (lookupOK == false)
		    {
			System.out.println("Authentication state for server " + serverName + " reset to false because doLookup failed");
			auth = false;
		    }
		    if (auth == false)
		    {
			rc = rebootSession.authenticate();
			if (rc == 0)
			{
			    System.out.println("Authentication state for server " + serverName + " is: " + isAuthenticated(serverName));
			    System.out.println("Login ok (3). Doing list...");
			    lookupOK = doLookup(serverName);
			    if (lookupOK)
			    {
				CpData.setData(LOGIN_DONE,"1");
				return(0);
			    }
			}
		    }
		    else
		    {
			System.out.println("Already logged in(2). Doing list...");
			lookupOK = doLookup(serverName);
			if (lookupOK)
			{
			    CpData.setData(LOGIN_DONE,"1");
			    return(0);
			}
		    }
		    break;
		}

		// 42 rounds of 10000 ms make the same 420000 ms span; reaching the count gives the same
		// final attempt as the time limit.
		counter++;
		//  7 minutes timeout
		if (counter >= 42)
		{
		    doesNotAutoReconnect = true;
		    boolean auth = isAuthenticated(serverName);
		    System.out.println("Authentication (4) state for server " + serverName + " is: " + auth);
		    lookupOK = doLookup(serverName);
		    if (lookupOK == false)
		    {
			System.out.println("Authentication state for server " + serverName + " reset to false because doLookup failed (4)");
			auth = false;
		    }
		    if (auth == false)
		    {
			rc = rebootSession.authenticate();
			if (rc == 0)
			{
			    System.out.println("Authentication state for server " + serverName + " is: " + isAuthenticated(serverName));
			    System.out.println("Login ok (4). Doing list...");
			    lookupOK = doLookup(serverName);
			    if (lookupOK)
			    {
				CpData.setData(LOGIN_DONE,"1");
				return(0);
			    }
			}
		    }
		    else
		    {
			System.out.println("Already logged in(3). Doing list...");
			lookupOK = doLookup(serverName);
			if (lookupOK)
			{
			    CpData.setData(LOGIN_DONE,"1");
			    return(0);
			}
		    }
		    break;
		}
	    }
	    if (doesNotAutoReconnect == true)
	    {
		return(-1);
	    }
	}
	else
	{
	    // With no stored login, the code waits until the server becomes reachable without a login
	    // of its own.
	    System.out.println("Windows logged in.");
	    boolean result = forceAutoConnect(serverName);
	    if (result == false)
		return(-1);
	}
	return(0);
    }

    private boolean forceAutoConnect(String serverName)
    {
	if (isEmpty(serverName) == true)
	    return(false);
	// Polls doLookup every 10000 ms until it succeeds, giving up after 600000 ms or 60 rounds; a
	// success must then also construct a RemoteNLMProxy for the server.
	long tmStart = (new Date()).getTime();
	long tenMinutes = 600000;
	int counter = 0;
	boolean doesNotAutoReconnect = false;
	boolean status = false;
	while (true)
	{
	    status = doLookup(serverName);
	    if (status == true)
		break;
	    System.out.println("Waiting 10 seconds to see if Windows has auto-reconnected.");
	    Util.delay(10000);
	    long now = (new Date()).getTime();
	    if ((now - tmStart) > tenMinutes)
	    {
		doesNotAutoReconnect = true;
		break;
	    }

	    counter++;

	    if (counter >= 60)
	    {
		doesNotAutoReconnect = true;
		break;
	    }
	}
	if (doesNotAutoReconnect == true)
	{
	    return(false);
	}
	RemoteNLMProxy mp = null;
	try
	{
	    mp = new RemoteNLMProxy(serverName, true);
	}
	catch(Exception e)
	{
	    System.out.println("NSIAuthenticator.doLookup: RemoteNLMProxy init Exception: " + e);
	    mp = null;
	}
	if (mp == null)
	{
	    System.out.println("NSIAuthenticator.fourceAutoConnect: could not intialize RemoteNLMProxy server" + serverName);
	    return(false);
	}
	return(true);
    }


    private boolean doLookup(String serverName)
    {
	if (isEmpty(serverName) == true)
	    return(false);
	// Reachability test: look up and list the server's sys volume through a fresh root context,
	// then require a RemoteNLMProxy to construct; every failure gives false.
	String domain = "Servers/" + serverName + "/FileSystem/sys";
	// Replaces jndiContext; if none could be made, the lookup below throws and is reported as
	// false.
	setToInitialContext();
	boolean allOK = false;
	try
	{
	    System.out.println("Doing lookup of path: " + domain);
	    Object obj_ref = jndiContext.lookup(domain);
	    if (obj_ref != null)
	    {
		System.out.println("Lookup succeeded, doing list.");
		// the lookup worked, let's see if we can list the path ...
		Enumeration nmenum = ((Context)obj_ref).list("");
		if (nmenum != null)
		{
		    System.out.println("List succeeded...");
		    while (nmenum.hasMoreElements())
		    {
			System.out.println("   " + nmenum.nextElement());
		    }
		    allOK = true;
		}
		else
		    System.out.println("List failed.");
	    }
	    else
		System.out.println("Lookup failed.");
	}
	catch (Exception e)
	{
	    System.out.println("NSIAuthenticator.doLookup:Exception: " + e);
	}
	if (allOK == true)
	{
	    RemoteNLMProxy mp = null;
	    try
	    {
		mp = new RemoteNLMProxy(serverName, true);
	    }
	    catch(Exception e)
	    {
		System.out.println("NSIAuthenticator.doLookup: RemoteNLMProxy init Exception: " + e);
		mp = null;
	    }
	    if (mp == null)
	    {
		allOK = false;
		System.out.println("NSIAuthenticator.doLookup: could not intialize RemoteNLMProxy server" + serverName);
	    }
	}
	return(allOK);
    }

    /**
     * Display a box that allows the user to pick Retry Login, Workstation Login,
     * or Cancel
     *
     */
    private int displayChoiceBox(String serverName, boolean manualMode)
    {
	// The three buttons, Retry Login, Workstation Login and Cancel, map to LOGIN (0),
	// WORKSTATION_LOGIN (1) and CANCEL (-1); any other result also gives CANCEL.
	JFrame msgPopupFrame = null;
	msgPopupFrame = ToolKit.getDefaultToolKit().getCurrentFrame();
	if (msgPopupFrame == null)
	    msgPopupFrame = new JFrame();
	String msg = null;
	if (manualMode == true)
	{
	    msg = myGetMessage("NSIAuthenticator.ReconnectManualMode", serverName);
	}
	else
	{
	    msg = myGetMessage("NSIAuthenticator.ReconnectTimeout", serverName);
	}
	MessageBox msgBox = new MessageBox(msgPopupFrame, myGetMessage("NSIAuthenticator.ReconnectTimeoutTitle", serverName), msg,
			MessageBox.BUTTONS_USER3, MessageBox.ICON_QUESTION);
	msgBox.setButtonLabel(0, myGetMessage("NSIAuthenticator.RetryLogin"));
	msgBox.setButtonLabel(1, myGetMessage("NSIAuthenticator.WorkstationLogin"));
	msgBox.setButtonLabel(2, myGetMessage("FeButton.Cancel"));
	int b = msgBox.display();
	switch (b)
	{
	    case MessageBox.USER1_BUTTON:
		return(LOGIN);
	    case MessageBox.USER2_BUTTON:
		return(WORKSTATION_LOGIN);
	    default:
		return(CANCEL);
	}
    }

    /**
     * Display a box with Ok and Cancel selections
     *
     */
    private int displayBox(String msg)
    {
	// Returns 0 for Ok and CANCEL (-1) for anything else; callers compare with 0.
	JFrame msgPopupFrame = null;
	msgPopupFrame = ToolKit.getDefaultToolKit().getCurrentFrame();
	if (msgPopupFrame == null)
	    msgPopupFrame = new JFrame();
	MessageBox msgBox = new MessageBox(msgPopupFrame, myGetMessage("NSIAuthenticator.ReconnectTitle"), msg,
			MessageBox.BUTTONS_USER2, MessageBox.ICON_QUESTION);
	msgBox.setButtonLabel(0, myGetMessage("FeButton.Ok"));
	msgBox.setButtonLabel(1, myGetMessage("FeButton.Cancel"));
	int btn = msgBox.display();
	if (btn == MessageBox.USER1_BUTTON)
	    return(0);
	else
	    return(CANCEL);
    }

    private boolean isServerDown(String serverName)
    {
	// The server counts as down whenever its sys volume cannot be looked up or listed, including
	// when no root context could be made; only a successful list counts as up.
	String domain = "Servers/" + serverName + "/FileSystem/sys";
	Object obj_ref = null;
	setToInitialContext();
	try
	{
	    obj_ref = jndiContext.lookup(domain);
	    if (obj_ref == null)
		return(true);
	    Enumeration nmenum = ((Context)obj_ref).list("");
	    if (nmenum == null)
		return(true);
	}
	catch (Exception e)
	{
	    return(true);
	}
	return(false);
    }


    private void setToInitialContext()
    {
        Hashtable ht = new Hashtable();
        ht.put(Context.INITIAL_CONTEXT_FACTORY, "com.novell.service.nw.NetWareInitialContextFactory");
	// the context of the last lookup is closed before a new one is made
	if (jndiContext != null)
	    try { jndiContext.close(); } catch (NamingException e) { }
	// try twice before giving up
	for (int i = 1; i <= 2; i++)
	{
	    // Any Throwable is caught; after the second failure jndiContext stays null and doLookup
	    // and isServerDown fail their lookups.
	    try
	    {
		jndiContext = new InitialContext(ht);
		break;
	    }
	    catch (Throwable t)
	    {
		if (i == 2)
		{
		    jndiContext = null;
		    System.out.println("NSIAuthenticator.setToInitialContext:Could not get an initial context.");
		    Util.dumpException(t);
		}
	    }
	}
    }

    private static Identity authenticateSession(Session session, String principal, String userPassword) throws Exception
    {
	// Builds an identity for the principal on the session, may switch on extended-character
	// passwords, wraps the password when the identity supports it, and logs in; failures
	// propagate, which callers use to detect a rejected login.
	Identity instance = null;

	Identity identity = ((Authenticatable)session).createIdentity(principal);

	// getDeclaredMethod finds only methods declared on the identity's own class; a missing method
	// or an identity that is not an NdsIdentity throws, and that is ignored, leaving the default
	// password handling.
	if (Util.useExtCharPasswords())
	{
	    try
	    {
		// Same as ((NdsIdentity)identity).setUseExtendedCharacterPasswords(true), done
		// with reflection.
		Method setUseExtCharPwds = identity.getClass().getDeclaredMethod("setUseExtendedCharacterPasswords", new Class[] {boolean.class});
		if (setUseExtCharPwds != null)
		    setUseExtCharPwds.invoke((NdsIdentity)identity, new Object[] {new Boolean(true)});
	    }
	    catch (Throwable eee)
	    {
	    }
	}
	// A null password, or an identity without password support, logs in with the plain identity.
	if ((userPassword != null) && (identity instanceof PasswordIdentityFactory))
	{
	    instance = (Identity)((PasswordIdentityFactory)identity).getPasswordIdentityInstance();
	    ((PasswordIdentity)instance).setPassword(new Password(userPassword));
	}
	else
	{
	    instance = identity;
	}

	com.novell.java.security.Authenticator.login(instance);
	System.out.println("NSIAuthenticator.authenticateSession:Login for domain " + session.getDomainName() + " was successful.");
	return(instance);
    }

    public static boolean unAuthenticateSession(Session session)
    {
	// Logs out the session's user, then closes the session in the finally block, even on the early
	// [Public] return. Returns true for [Public] and after a completed logout; a missing or empty
	// user name or any error gives false.
	if (session == null)
	{
	    return(false);
	}
	String userName = null;
	boolean isLoggedOut = false;
	try
	{
	    String[] attributeNames = {"USER_NAME"};
	    SessionAttrs attrs = session.getAttributes(attributeNames);
	    if (attrs != null)
	    {
		userName = (String)attrs.getValue("USER_NAME");
		if ((userName != null) && (!userName.equals("")))
		{
		    if (userName.equals("[Public]"))
			return(true);
		    Identity identity = ((Authenticatable)session).createIdentity(userName);
		    identity = (Identity)((PasswordIdentityFactory)identity).getPasswordIdentityInstance();
		    com.novell.java.security.Authenticator.logout(identity);
		    isLoggedOut = true;
		}
	    }
	}
	catch (Exception e)
	{
	}
	finally
	{
	    try
	    {
		System.out.println("Doing session close.");
		session.close();
	    }
	    catch (Exception oops)
	    {
	    }
	}
	if (isLoggedOut)
	{
	    System.out.println("NSIAuthenticator.unAuthenticateSession:unauthenticate was successful.");
	    return(true);
	}
	return(false);
    }

    String removeLeadingDotAndTrimString(String in)
    {
	// Trims, maps blank to null and removes one leading dot. Example: " .admin.ou.o " gives
	// admin.ou.o.
	String out = trimString(in);
	if ((out != null) && (out.startsWith(".")))
	    out = out.substring(1);
	return(out);
    }

    String trimString(String in)
    {
	// Blank input gives null rather than an empty string, so callers test for null only.
	if (in == null)
	    return(null);
	String out = in.trim();
	if (out.equals(""))
	    return(null);
	else
	    return(out);
    }

    /**
     Writes a message to the console.
     */
    protected static void processLog(String msg)
    {
	// The log file is refreshed on each call, but the message goes only to the console.
	getLogFile();
	new NSIAuthenticator("dummy");
	System.out.println(msg);
    }

    /**
     Returns true if the installer was started by NISetup.
    */
    private static boolean startedByNISetup()
    {
	// Only start type 3 counts; the value comes from ToolKit.
	ToolKit toolkit = new ToolKit();
	int startType = toolkit.getStartType();
	if (startType == 3)
	    return(true);
	return(false);
    }

    private static void waitForCpDataNlmToLoad()
    {
	// Only when Util.getOSType() returns 1 and cpdata.nlm is not yet loaded is the load command
	// run; its failure is ignored.
	if (Util.getOSType() != 1)
	    return;
	NINativeRoutines nr = new NINativeRoutines();
	if (nr.isSharedLibraryLoaded("cpdata.nlm") == true)
	    return;
	try
	{
	    Runtime.getRuntime().exec("load cpdata");
	}
	catch (Exception eee)
	{
	}
    }

    private static void getLogFile()
    {
	// Stores the ToolKit's log file in the static logFile field.
	ToolKit toolkit = new ToolKit();
	logFile = toolkit.getLogFile();
    }

    private static boolean retryLoginToDomain(String domainType, String domain, boolean hasAddressInfo, String domainAddress, String domainAddressType, String userName, String password)
    {
	// Repeats the loginToDomain session steps with a new session manager, without clearing
	// sessions or inspecting error messages; any exception gives false.
	try
	{
	    SessionManager sessionManager = null;
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	    Session                session = null;
	    if (domainType.equalsIgnoreCase(SERVER))
		session = sessionManager.getSessionTop("com.novell.service.session.bindery.BinderyInitialSession");
	    else
		session = sessionManager.getSessionTop("com.novell.service.session.nds.NDSInitialSession");

	    Session sessionToAuthenticateTo = null;
	    if (hasAddressInfo == true)
	    {
		Address nspAddress = getAddressFromData(domainAddress, domainAddressType);
		if (nspAddress != null)
		{
		    SessionEnv nspSessionEnv  = new SessionEnv();
		    nspSessionEnv.put("com.novell.service.session.xplat.DomainAddress", nspAddress);
		    sessionToAuthenticateTo = session.getSession(domain, nspSessionEnv);
		}
		else
		    sessionToAuthenticateTo = session.getSession(domain);
	    }
	    else
		sessionToAuthenticateTo = session.getSession(domain);

	    authenticateSession(sessionToAuthenticateTo, userName, password);
	}
	catch (Exception e)
	{
	    return(false);
	}
	return(true);
    }

    private static void setCpDataForNISetup(String dn, String installerTypeToSet, String userName, String binderyUserName, String password, boolean performBinderyConnection, String serverName)
    {
	// Only for startedByNISetup runs, and only while cpdata4 is empty, so the first recorded login
	// stays; getAddressIfAvailable later reads these keys.
	if (startedByNISetup() == false)
	    return;

	// Set the appropriate CpData mappings so that it is as
	// though NISetup made the connection ...

	String storedDomain = CpData.getData("cpdata4");
	if ((storedDomain == null) || (storedDomain.equals("")))
	{
	    // cpdata1 holds the password, cpdata2 a tree user or cpdata3 a server user, cpdata4 the
	    // domain and cpdata7 the server; any stored address in cpdata5 and cpdata6 is removed.
	    CpData.setData("cpdata1", password);
	    // A bindery fallback is recorded as a server login with the server name as domain and the
	    // bindery user name. Example: tree ACME, server FS1, user admin.acme gives cpdata3 ADMIN
	    // and FS1 in both cpdata4 and cpdata7.
	    if (performBinderyConnection == true)
	    {
		installerTypeToSet = SERVER;
		dn = serverName;
		userName = binderyUserName;
	    }
	    if (installerTypeToSet.equalsIgnoreCase(TREE))
		CpData.setData("cpdata2", userName);
	    else
		CpData.setData("cpdata3", userName);
	    CpData.setData("cpdata4", dn);
	    CpData.delete("cpdata5");
	    CpData.delete("cpdata6");
	    // For a tree login the server is recorded only when one was given; for a server login the
	    // domain itself is stored as the server.
	    if (installerTypeToSet.equalsIgnoreCase(TREE))
	    {
		if ((serverName != null) && (!serverName.equals("")))
		    CpData.setData("cpdata7", serverName);
	    }
	    else
		CpData.setData("cpdata7", dn);
	}
    }

    private static void logDiagnostics(int type, String dn, String installerType, boolean hasAddressInfo, String domainAddress, String domainAddressType, String userName, String serverName, String binderyUserName)
    {
	// Codes: 1 failed login, 2 bindery fallback succeeded, 3 bindery fallback failed, 4 login
	// succeeded; any other code logs nothing, and the password is never part of the text.
	if (type == 1)
	{
	    if (hasAddressInfo == true)
		processLog("NSIAuthenticator.loginToDomain:FAILED login with domain: " + dn + " with domain type: " + installerType + " with domain address: " + domainAddress + " with domain address type: " + domainAddressType + " with username: " + userName);
	    else
		processLog("NSIAuthenticator.loginToDomain:FAILED login with domain: " + dn + " with domain type: " + installerType + " and username: " + userName);
	}
	else if (type == 2)
	{
	    if (hasAddressInfo == true)
		processLog("NSIAuthenticator.loginToDomain:SUCCESSFUL BINDERY FALLBACK login to server: " + serverName + " with domain address: " + domainAddress + " with domain address type: " + domainAddressType + " with username: " + binderyUserName);
	    else
		processLog("NSIAuthenticator.loginToDomain:SUCCESSFUL BINDERY FALLBACK login to server: " + serverName + " with username: " + binderyUserName);
	}
	else if (type == 3)
	{
	    if (hasAddressInfo == true)
		processLog("NSIAuthenticator.loginToDomain:FAILED BINDERY FALLBACK login to server: " + serverName + " with domain address: " + domainAddress + " with domain address type: " + domainAddressType + " with username: " + binderyUserName);
	    else
		processLog("NSIAuthenticator.loginToDomain:FAILED BINDERY FALLBACK login to server: " + serverName + " and username: " + binderyUserName);
	}
	else if (type == 4)
	{
	    if (hasAddressInfo == true)
		processLog("NSIAuthenticator.loginToDomain:SUCCESSFUL login with domain: " + dn + " with domain type: " + installerType + " with domain address: " + domainAddress + " with domain address type: " + domainAddressType + " with username: " + userName);
	    else
		processLog("NSIAuthenticator.loginToDomain:SUCCESSFUL login with domain: " + dn + " with domain type: " + installerType + " and username: " + userName);
	}
    }

    private static void clearExistingNdsSession(String domain)
    {
	// Given a server name, finds its tree through a matching server session and logs out of the
	// tree if it is authenticated; failing to get a manager ends quietly.
	SessionManager sessionManager = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	}
	catch (Exception ex)
	{
	    return;
	}
	if (sessionManager == null)
	{
	    return;
	}
	String treeName = getServersTreeName(sessionManager, domain);
	if (treeName != null)
	{
	    if (isAuthenticated(treeName) == true)
	    {
		logoutFromDomain(treeName);
	    }
	}
    }

    private static void clearExistingBinderyConnections(String treeName)
    {
	SessionManager sessionManager = null;
	try
	{
	    SessionEnv sessionEnv = new SessionEnv();
	    sessionEnv.put("com.novell.service.session.spi.InitialSessionFactory", "com.novell.service.session.nds.NDSInitialSessionFactory:com.novell.service.session.bindery.BinderyInitialSessionFactory");
	    sessionManager = SessionManagerFactory.getSessionManager(sessionEnv);
	}
	catch (Exception ex)
	{
	    return;
	}
	try
	{
	    String[] servers = getServerSessions(sessionManager);
	    if (servers == null)
	    {
		return;
	    }
	    for (int i = 0; i < servers.length; i++)
	    {
		String tmpTreeName = getServersTreeName(sessionManager, servers[i]);
		if (tmpTreeName != null)
		{
		    if (tmpTreeName.equalsIgnoreCase(treeName))
		    {
			if (isAuthenticated(servers[i]) == true)
			{
			    // clear this session
			    logoutFromDomain(servers[i]);
			}
		    }
		}
	    }
	}
	catch (Exception e)
	{
	}
    }

    private static String[] getServerSessions(SessionManager sessionManager)
    {
	// search for all bindery server sessions
	String[] serverSessions = null;
	// Returns the upper-cased names of bindery server sessions, or null when there are none or the
	// search fails, never an empty array.
	Vector   sessionVector = new Vector();
	try
	{
	    SessionAttr sessionType = new SessionAttr("SESSION_TYPE", "SERVER");
	    SessionAttr sessionProvider = new SessionAttr("SESSION_PROVIDER", "BINDERY");
	    SessionAttrs attrs = new SessionAttrs();
	    attrs.add(sessionType);
	    attrs.add(sessionProvider);
	    SessionEnumerator se = sessionManager.search(attrs);
	    String srv = null;
	    while (se.hasMoreElements())
	    {
		Session sess = (Session)(se.next());
		String domainName = sess.getDomainName();
		srv = domainName.toUpperCase();
		sessionVector.addElement(srv);
	    }
	}
	catch (Exception e)
	{
	    return(null);
	}
	int sz = sessionVector.size();
	if (sz > 0)
	{
	    serverSessions = new String[sz];
	    sessionVector.copyInto(serverSessions);
	}
	return(serverSessions);
    }

    private static String getServersTreeName(SessionManager sessionManager, String domain)
    {
	if ((sessionManager == null) || (domain == null))
	    return(null);
	// Searches server sessions by upper-cased domain name and returns the first CONN_TREE_NAME
	// found, or null.
	String dn = domain.toUpperCase();
	try
	{
	    SessionAttrs attrs = new SessionAttrs();
	    attrs.add(new SessionAttr("SESSION_TYPE", "SERVER"));
	    attrs.add(new SessionAttr("DOMAIN_NAME", dn));
	    SessionEnumerator se = sessionManager.search(attrs);
	    String[] attrNames = {"CONN_TREE_NAME"};
	    while (se.hasMoreElements())
	    {
		Session sess = (Session)(se.next());
		SessionAttrs returnedAttrs = sess.getAttributes(attrNames);
		if (returnedAttrs != null)
		{
		    Object obj = returnedAttrs.getValue("CONN_TREE_NAME");
		    if (obj != null)
		    {
			return((String)obj);
		    }
		}
	    }
	}
	catch (Exception e)
	{
	}
	return(null);
    }

    private static void clearExistingAuthentications(SessionManager sessionManager, String dn, String installerTypeToSet)
    {
	// install has laid down something -- we will have to unauthenticate ...
	Session topSession = null;
	// Looks the domain up under the provider that matches the login kind and, if that lookup
	// throws, under the other one; a session found is logged out and closed.
	Session sessionToClose = null;
	int switchType = -1;
	try
	{
	    if (installerTypeToSet.equalsIgnoreCase(TREE))
	    {
		topSession = sessionManager.getSessionTop("com.novell.service.session.nds.NDSInitialSession");
		switchType = 0;
	    }
	    else
	    {
		topSession = sessionManager.getSessionTop("com.novell.service.session.bindery.BinderyInitialSession");
		switchType = 1;
	    }
	    if (topSession == null)
	    {
		return;
	    }
	    try
	    {
		sessionToClose = topSession.getSession(dn);
	    }
	    catch (Exception mixup)
	    {
		// look for the session under the other provider
		if (switchType == 1)
		    topSession = sessionManager.getSessionTop("com.novell.service.session.nds.NDSInitialSession");
		else
		    topSession = sessionManager.getSessionTop("com.novell.service.session.bindery.BinderyInitialSession");
		sessionToClose = topSession.getSession(dn);
	    }
	    if (sessionToClose != null)
	    {
		unAuthenticateSession(sessionToClose);
	    }
	}
	catch (Exception e)
	{
	    // let's see if there are other connections that we might be mixed up with that we can clear if something
	    // exists for our tree name ...
	    if (installerTypeToSet.equalsIgnoreCase(TREE))
	    {
		// If both lookups fail, sessions that may share the name are cleared first: for a tree,
		// the bindery connections to its servers; for a server, its NDS tree. The lookup under the
		// requested provider is then tried once more, with errors ignored.
		clearExistingBinderyConnections(dn);
		// refind the topSession since it got closed.
		try
		{
		    topSession = sessionManager.getSessionTop("com.novell.service.session.nds.NDSInitialSession");
		    sessionToClose = topSession.getSession(dn);
		    if (sessionToClose != null)
		    {
			unAuthenticateSession(sessionToClose);
		    }
		}
		catch (Exception mixup)
		{
		}
	    }
	    else
	    {
		clearExistingNdsSession(dn);
		// refind the topSession since it got closed.
		try
		{
		    topSession = sessionManager.getSessionTop("com.novell.service.session.bindery.BinderyInitialSession");
		    sessionToClose = topSession.getSession(dn);
		    if (sessionToClose != null)
		    {
			unAuthenticateSession(sessionToClose);
		    }
		}
		catch (Exception mixup)
		{
		}
	    }
	}
    }

    public static String getLoginTitle()
    {
        // Used as the login dialog title in getUserWithAdminRights.
        return loginTitle;
    }

    public static void setLoginTitle(String s)
    {
	loginTitle = s;
    }

    protected static String myGetMessage(String msgName, String firstValue)
    {
	ToolKit toolkit = new ToolKit();
	PropertiesMsgFile msgFile = toolkit.getMsgFile();
	// A null value fetches the message without arguments; otherwise it is the single format
	// argument.
	if (firstValue == null)
	    return(msgFile.getMessage(msgName));
	else
	{
	    Object[] args = { firstValue };
	    return(msgFile.getMessage(msgName, args));
	}
    }


    protected static String myGetMessage(String msgName)
    {
	return(myGetMessage(msgName, null));
    }

    public static void main(String[] args)
    {
	// Runs the CpData mapping with empty values and the bindery flag: for a startedByNISetup run
	// with nothing stored, the password, server user, domain and server keys are all set to empty
	// strings.
	setCpDataForNISetup("", "", "", "", "", true, "");
    }
}
