package com.novell.application.install.util;

import javax.swing.JFrame;

public class NDSLocation extends FileLocation implements
		NDSBrowsable, Qualifier
{
	/**
	 * Rights types taken by validateRights, checkRights and getInsufficientRightsMessage; any
	 * other value fails the check and gets the unknown-access message.
	 */
	public static final int UNKNOWN_ACCESS = 0;
	public static final int GENERAL_ACCESS = 1;
	public static final int OBJECT_CREATION_ACCESS = 2;
	public static final int SCHEMA_CREATION_ACCESS = 3;
	
	private String containerName = null;
	private String typestr = null;
	private String glpath = null;
	/**
	 * Optional outer qualifier that qualify and getQualifierDescription delegate to.
	 */
	Qualifier qualifier = null;
	/**
	 * Session used by checkRights; when it is null every rights check passes, which is the case
	 * after the four-argument constructor alone.
	 */
	AuthenticationSession as = null;
	PropertiesMsgFile mf;
	JFrame frame;
	InstallLog log;
	
	public NDSLocation()
	{
		this(null);
	}
	public NDSLocation(String path)
	{
		this(path, null);
	}
		
	public NDSLocation(String path, Qualifier qualifier)
	{
		this(path, qualifier, null, null);
		
		as = new AuthenticationSession();	
		authenticationPrompter = new LoginPrompter(as);
		menuprompter = null;
	}

	public NDSLocation(String path, Qualifier qualifier,
		AuthenticationPrompter authenticationPrompter,
		MenuPrompter menuPrompter)
	{
		super(path, authenticationPrompter, null, null, null);
		
		String tmp = convertPath(path);

		mf = new PropertiesMsgFile();
	
		fileQualifier = this;
		this.qualifier = qualifier;
		this.menuprompter = menuPrompter;
		
		setPath(tmp);
		// Set up log
		log = ToolKit.getDefaultToolKit().getLogFile();
	}
	
	private String convertPath(String path)
	{
		String ret = null;
		
		if(path != null)
		{
			if(!path.equals(""))
			{
				ret = path;
				String serversPrefix = "netware://Servers/";
				if(path.startsWith(serversPrefix))
				{
					try
					{
						FileLocation tmploc = new FileLocation(path);
						tmploc.validate(true, false);
						ret = tmploc.getTreeName();		// Return the tree name
					}
					catch(Exception ex) 
					{
						ret = null; 
					}
				}			
			}
			else
			{
				ret = path;
			}
		}
		
		return ret;
	}
	
	public boolean deleteContainer() throws InstallException
	{
		// Only an NSI implementation can delete a container; with no current implementation or
		// another kind, false is returned.
		if(currentFileLocationImpl == null)			
			return false;

		NSIFileLocationImpl impl = null;
		boolean res = false;
		
		if(currentFileLocationImpl instanceof NSIFileLocationImpl)
		{
			impl = (NSIFileLocationImpl)currentFileLocationImpl;
			if(impl != null)
			{
				res = impl.deleteContainer();
			}
			else
			{
				res = false;
			}
		}
		else
		{
			res = false;
		}				
		
		return res;
	}
	
	public boolean createContainer(String objectName, String auxClass) throws InstallException
	{
		// Fails only when both names are null; the implementation takes the auxiliary class first,
		// then the object name.
		if(auxClass == null && objectName == null)
		{
			return false;
		}
		
		if(currentFileLocationImpl == null)			
			return false;

		NSIFileLocationImpl impl = null;
		boolean res = false;
		
		if(currentFileLocationImpl instanceof NSIFileLocationImpl)
		{
			impl = (NSIFileLocationImpl)currentFileLocationImpl;
			if(impl != null)
			{
				res = impl.createContainer(auxClass, objectName);
			}
			else
			{
				res = false;
			}
		}
		else
		{
			res = false;
		}				
		
		return res;
	}
	
	public String getPath()
	{
		String ret = super.getPath();
		
		if(ret.regionMatches(true, 0, 
			"netware://Trees/", 0, "netware://Trees/".length()))
		{
			ret = ret.substring(16);
		}
		else
		{
			ret="";
		}
		
		return ret;
	}

	public void setPath(String path)
	{				
	    // A null or blank path stores the bare tree root, so getPath, getTreeName and getContext
	    // then all return empty strings.
	    if((path == null) || (path.trim().equals("")))		
			super.setPath("Netware://Trees");		
		else
			super.setPath("Netware://Trees/" + path);		
						
		// Switching to a different tree discards user, context and password, since they belong to
		// the old tree (the one set, as getTree here would answer the new path's).
		if(getTreeName() != null && !getTreeName().equalsIgnoreCase(super.getTree()))
		{
		    	setTree(getTreeName());
		    setUserContext(null);
		    setUser(null);
		    setPassword(null);
		}
	}

	/**
	 * Nulls become empty strings, so (TREE1, null) stores TREE1/ and (null, null) stores /, whose
	 * tree name and context are both empty.
	 */
	public void setPath(String tree, String context)
	{	
		if(tree == null)
		{
			tree = "";
		}
		if (context == null)
		{
			context = "";
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(tree);
		sb.append("/");
		sb.append(context);
						
		setPath(sb.toString());
	}	

	
	/**
	 * Drops the first two elements the inherited parse returns, so it needs at least two of them.
	 */
	public String[] parse() throws InstallException
	{
		String[] temp = super.parse();
		String[] temp2 = new String[temp.length - 2];
		
		for(int i = 2; i < temp.length; i++)
		{
			temp2[i-2] = temp[i];
		}
		
		return temp2;
	}

	public boolean validateLogin(boolean prompt)
	{
	   try
	   {
		// Domain type 1 matches getDomainType and is locked; when the path names a tree, the login
		// is locked to that tree too.
		setDomainType(1);
		setAllowEditDomainType(false);
		
		if(getTreeName() != null)
		{
			setTree(getTreeName());
			setDomainName(getTreeName());
			setAllowEditTreeName(false);
	    }
	
		boolean result = this.validate(prompt, false);
		writeLog("NDSLocation.validateLogin: validate returned " + result + ", tree " + getTree()
			+ ", user " + getUser() + ", user context " + getUserContext());
		return result;
	   }
	   catch(RuntimeException e)
	   {
		// Runtime exceptions pass through; a checked exception from validation is reported as a
		// failed login below.
		throw e;
	   }
	   catch(Exception e)
	   {
		return false;
	   }
	}

	public boolean validateRights(int rightsType)
	{
		// Check for valid login
		boolean result = validateLogin(false);
		if(!result)
			return false;

		// Without a session no rights can be checked, so a successful login is enough.
		if(as == null)
			return true;
		
		boolean relogin;

		// Continue to check permissions until the user cancels, the login fails or
		// checkRights() returns true.
		do
		{
			// Check for needed rights
			result = checkRights(rightsType);
			if(result)
				return true;
	
			// Complain about lack of rights
			String msg = getInsufficientRightsMessage(rightsType);
			ToolKit tk = ToolKit.getDefaultToolKit();
			// Cleared so that a silent install, which only logs, leaves the loop with false.
			result = false;
	
			if(tk.isSilentInstall())
			{
				// Since we are doing a silent install display this message only in the log file.
				InstallLog ins = tk.getLogFile();
				ins.writeLogFile(this, InstallLog.LOG_FILE, 3, msg);
			}
			else
			{
				result = promptError(mf.getMessage("NDSLocation.insufficientRightsTitle"), msg);
			}
			if(!result)
				return false;	
			
			// Terminate the current session.
			try
			{
				// The current session is ended before asking for new credentials; a checked
				// exception here gives up with false.
				TerminateSessionAction tsa = new TerminateSessionAction(this);
				tsa.performAction(mf.getMessage("NDSLocation.terminatingSession"));
			}
			catch(RuntimeException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				return false;
			}
	
			// Prompt for a login.
			setUser(null);
			setPassword(null);
	
			// Clear the stored credentials during the login prompt and restore them afterwards.
			String adminID = CpData.getData("adminID");
			CpData.setData("adminID", "");
	
			String cpdata2 = CpData.getData("cpdata2");
			CpData.setData("cpdata2", "");
	
			// Prompting login; when it fails or is cancelled the loop ends and false is returned,
			// otherwise rights are checked again for the new user.
			relogin = validateLogin(true);
	
			// Only values that existed are restored; a missing entry stays blank.
			if(adminID != null)
				CpData.setData("adminID", adminID);
			if(cpdata2 != null)
				CpData.setData("cpdata2", cpdata2);			
		}
		while(relogin);

		return false;
	}
	
	/** Return the path portion of the NDS user context	*/
	public String getContext()
	{
		// Everything after the first slash of getPath, so TREE1/OU=A/O=B gives OU=A/O=B; without a
		// slash it is empty.
		String temp = getPath();

		// Remove tree name
		int slash = temp.indexOf('/');
		if(slash != -1)
			temp = temp.substring(slash + 1);
		else
			temp = "";
	
		return temp;
	}
	
	/** Return the tree portion of the NDS user context	*/
	public String getTreeName()
	{
		// Everything before the first slash of getPath, or the whole path when there is none, so
		// TREE1/OU=A gives TREE1.
		String temp = getPath();

		int slash = temp.indexOf('/');
		if(slash != -1)
			temp = temp.substring(0, slash);

		return temp;
	}

	public boolean validateAuthentication(boolean silentMode) throws InstallException
	{	
		// After parse drops its first two elements, the first remaining one is taken as the tree
		// and locked, with domain type 1, before the inherited authentication runs.
		String[] splitpath = parse();
		
		if(splitpath.length > 0)
		{
			String disabletree = splitpath[0];

			setTree(disabletree);
			setDomainName(disabletree);
			setAllowEditTreeName(false);
			setDomainType(1);
			setAllowEditDomainType(false);						
		}
		
		return super.validateAuthentication(silentMode);
	}
	
	boolean promptError(String title, String msg)
	{		
		MessageBox mb = new MessageBox(getFrame(),
						title,
						msg,
						MessageBox.BUTTONS_USER2, MessageBox.ICON_ERROR);
		// Button 0 continues and button 1 cancels; the box is disposed before its result is
		// tested.
		mb.setButtonLabel(0, mf.getMessage("NDSLocation.continue"));					
		mb.setButtonLabel(1, mf.getMessage("NDSLocation.cancel"));
		int res = mb.display();
		mb.dispose();
		
		// USER2_BUTTON, the second button, is treated as cancel; any other result continues.
		if(res == MessageBox.USER2_BUTTON)
		{
			return false;
		}

		return true;
	}

	boolean checkRights(int rightsType)
	{
		boolean result = true;
		int rights = 0;
		
		writeLog("NDSLocation.checkRights: requiredRights type " + rightsType );
		
		// No session means nothing to check, so every rights type passes.
		if(as == null)
			return result;
			
		String temppath = getContext();
		String tree = getTreeName();
		String user = getUser();
		String ctx = getUserContext();
						
		writeLog("NDSLocation.checkRights: tree "+tree + ", user " + user + ", context " + ctx );
			
		// The session is loaded with the current tree, user and context before any branch,
		// including the unknown type that returns at once.
		as.setTreeName(tree);		
		as.setDomainType(1);
		as.setUserName(getUser());
		as.setUserContext(getUserContext());
		
		writeLog("NDSLocation.checkRights: rightsContext " + temppath);
			
		if(rightsType == UNKNOWN_ACCESS)		// UNKNOWN_ACCESS is automatically true.
		{
			return true;
		}		
		else if(rightsType == GENERAL_ACCESS)
		{
			return as.checkAuthentication();
		}
		else if(rightsType == SCHEMA_CREATION_ACCESS)
		{
			// Perform check for right to extend schema
			if(tree == null)
				return true;

			// Schema extension needs the Supervisor bit on [Root]; with no tree name it passes
			// without asking.
			rights = as.getNDSRights("[Root]");
			writeLog("NDSLocation.checkRights: rights to [Root] is "+ rights);		
		
			// Supervisor right
			if((rights & AuthenticationSession.SUPERVISOR) != 0)				
				return true;
			else
				return false;
		}
		else
		{
			if(temppath == null)
				return true;
		}
	
		// Only object creation reaches a decision here, needing Supervisor or Create on the
		// context; the general and schema types returned above.
		rights = as.getNDSRights(temppath);
		writeLog("NDSLocation.checkRights: rights to "+ temppath + " is "+ rights);		
		
		if(rightsType == OBJECT_CREATION_ACCESS)
		{
			// Supervisor or create right
			if(((rights & AuthenticationSession.SUPERVISOR) !=0) || ((rights & AuthenticationSession.CREATE) != 0))				
				result = true;	
			else
				result = false;
		}
		else
		{
			// Unknown rights type
			result = false;
		}
		
		return result;
	}	

	/**
	 * Null and the empty string count as empty; the argument is treated as a String.
	 */
	private boolean isEmpty(Object str)
	{
		String s = (String)str;
		if(s == null)
			return true;
		else if(s.equals(""))
			return true;
		else
			return false;
	}

	String getInsufficientRightsMessage(int rightsType)
	{
		// Message arguments are tree, context and access description, and a tree or context that
		// is null or empty is replaced by an unknown placeholder.
		Object[] arguments = new Object[3];

		arguments[0] = getTreeName();
		if(isEmpty(arguments[0]))
		{
			arguments[0] = mf.getMessage("NDSLocation.unknownTree");
		}
		
		arguments[1] = getContext();
		if(isEmpty(arguments[1]))
		{
			if(isEmpty(arguments[1]))
				arguments[1] = mf.getMessage("NDSLocation.unknownContext");
		}
		
		// Determine access type (object creation or schema extension)
		switch(rightsType)
		{
			case GENERAL_ACCESS:
				arguments[2] = mf.getMessage("NDSLocation.generalAccess");	
				break;

			case OBJECT_CREATION_ACCESS:
				arguments[2] = mf.getMessage("NDSLocation.objectCreationAccess");	
				break;

			case SCHEMA_CREATION_ACCESS:
				arguments[2] = mf.getMessage("NDSLocation.schemaCreationAccess");	
				break;

			default:
				arguments[2] = mf.getMessage("NDSLocation.unknownAccess");
				break;
		}		
		
		return mf.getMessage("NDSLocation.insufficientRightsMessage", arguments);
	}
	
	public boolean isContainer(String path) throws InstallException
	{
		// Ignore Volume objects
		String type = getType(path);
		
		// Objects whose type is Volume, ignoring case, are never containers here; other types use
		// the inherited test.
		if(type.equalsIgnoreCase("Volume"))
			return false;
		else
			return super.isContainer(path);
	}
	
	/**
	 * Returns the tree name from the path if there is one, otherwise the
	 * inherited tree.
	 */
	public String getTree()
	{
		// The tree named in the path wins; only an empty or null one falls back to the inherited
		// tree.
		String tmp = getTreeName();
		
		if(tmp != null)
		{
			if(!tmp.equals(""))
			{
				return tmp;				
			}
		}
		
		return super.getTree();
	}
	
	public int getDomainType()
	{
		// Always 1, the same domain type that validateLogin, validateAuthentication and
		// checkRights set.
		return 1;
	}
	
	public boolean qualify(Browsable browser, String contextPath) 
		throws InstallException
	{
		boolean res = true;
		
		if(qualifier != null)
		{			
			res = qualifier.qualify(browser, contextPath);			
		}
		
		return res;
	}
	
	public String getQualifierDescription(String contextPath)
	{
		String desc = null;
		
		if(qualifier != null)
		{			
			desc = qualifier.getQualifierDescription(contextPath);			
		}
		
		return desc;
	}
	public JFrame getFrame()
	{
		// Created once on demand and reused as the owner of error dialogs.
		if(frame == null)
			frame = new JFrame();
		
		return frame;
	}
	
	private void writeLog(Throwable e)
	{
		// Both overloads write level 0 entries; log is set only at the end of the constructor.
		log.writeLogFile(this, InstallLog.LOG_FILE, 0, e);
	}
	
	private void writeLog(String s)
	{
		log.writeLogFile(this, InstallLog.LOG_FILE, 0, s);
	}
}
