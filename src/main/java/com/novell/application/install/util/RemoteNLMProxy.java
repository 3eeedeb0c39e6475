/*
 * Drives installation agent modules on a target server: it copies the agent and provider modules
 * there, loads them, and then sends binary requests to them through an NCP extension context, or
 * through native routines when the target is the local machine. The constructor checks the
 * provider arguments, decides whether the target is local and calls connect, whose static
 * internalConnect copies, loads and pings the modules. Most public methods copy the instance
 * fields into an InstanceAttributes, route the request to the NISP provider and decode the reply
 * that iSendCommand returns without its 8-byte status header. A static instance count and two
 * static record lists, shared by every proxy, decide whether a connection installs modules or
 * reuses ones that answer, and whether a disconnect unloads them.
 */
package com.novell.application.install.util;

import com.novell.application.install.Driver;
import com.novell.application.install.InstallLocationProxy;
import com.novell.application.install.InstallNode;
import com.novell.service.jncp.NSIException;
import com.novell.service.ncpext.NCPExtensionDirContext;
import com.novell.service.server.NWServer;
import com.novell.service.session.Session;
import com.novell.service.session.SessionAttrEnumerator;
import com.novell.service.session.SessionAttrs;
import com.novell.service.session.SessionException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Each instance holds one connection, and its fields are copied into an InstanceAttributes before
 * any static helper runs. The static members (instanceCount, pRecord, pList) are shared by every
 * proxy in the JVM, so connects and disconnects of different instances affect each other through
 * them.
 */
public class RemoteNLMProxy
{

	/**
	 * Public status codes returned by connect and internalConnect, or placed in
	 * RemoteResponse.sysCode by iSendCommand, instead of being thrown; the constructor shows them
	 * in hex, so a failed send appears as ea03 in its exception text.
	 */
	public static final int	INVALID_PARAMETER			= 0xea01;
	public static final int	INVALID_NCP_CONTEXT			= 0xea02;
	public static final int	FAILED_NCP_CONTEXT_SEND		= 0xea03;
	public static final int	PARSING_ERROR				= 0xea04;
	public static final int	PROVIDER_NOT_REGISTERED		= 0xea05;
	public static final int	NO_PROVIDER_CALLBACK		= 0xea06;
	public static final int	COULD_NOT_COPY_USER_FILE	= 0xea07;
	public static final int	COULD_NOT_COPY_SYSTEM_FILES	= 0xea08;
	public static final int	COULD_NOT_VALIDATE_LOCATIONS= 0xea09;

	public static final int	COULD_NOT_GET_CURRENT_DIRECTORY	= 0xea0b;
	public static final int	COULD_NOT_LOAD_AGENT		= 0xea0c;
	public static final int	COULD_NOT_ACCESS_AGENT		= 0xea0d;
	public static final int	COULD_NOT_LOAD_SYS_PROVIDER	= 0xea0e;
	public static final int	COULD_NOT_ACCESS_SYS_PROVIDER= 0xea0f;
	public static final int	COULD_NOT_LOAD_USER_PROVIDER= 0xea10;
	public static final int	COULD_NOT_UNLOAD_SYS_PROVIDER= 0xea11;
	public static final int	SECURITY_CHECK_FAILED		= 0xea12;
	public static final int	COULD_NOT_UNLOAD_CUSTOM_PROVIDER= 0xea13;
	public static final int	COULD_NOT_UNLOAD_AGENT		= 0xea14;
	public static final int	COULD_NOT_GET_SERVER_CONTEXT= 0xea15;
	public static final int	COULD_NOT_GET_NCP_EXTENSION_CONTEXT	= 0xea16;

	/**
	 * Counts the connections that internalConnect has started and not yet released; it is raised
	 * before a connect attempt and lowered on each failed attempt and on each disconnect, and a
	 * value of 1 or less means this caller is the first or only user of the modules.
	 */
	private static int	instanceCount = 0;

	// Error code definitions.
	private static final int	INTERNAL_ERROR = 0xea00;

	// defines for data length.
	private static final int	MAX_REPLY_LENGTH	= 0xfff7;
	/**
	 * 0xfde8 is 65000, the reply room asked for when listing a directory or reading a file.
	 * MAX_REPLY_LENGTH, 0xfff7 or 65527, is the largest reply size iSendCommand accepts: adding
	 * the 8 status bytes gives 65535, which still fits in 16 bits.
	 */
	private static final int	MAX_FILE_BUFFER_SIZE= 0xfde8;

	// defines for NI agent operations.
	private static final int	LOAD_NLM = 1;
	/**
	 * Each request names its provider, so a command number is read by that provider only, and the
	 * same value can mean different things: 7 is DELETE_ALL_NISP when sent to NIAGENT and
	 * NIBROADCAST when sent to NISP, and PING goes to both.
	 */
	private static final int	GET_STATUS = 1;
	private static final int	PING	= 2;
	private static final int	PONG	= 3;
	private static final int	UNLOAD_NLM= 4;
	private static final int	CANCEL_COPY= 4;
	private static final int	NISPREBOOT= 5;
	private static final int	DELETE_NISP= 6;
	private static final int	DELETE_ALL_NISP= 7;
	private static final int	NIBROADCAST= 7;
	private static final int	SPAWN_PROCESS= 8;
	private static final int	IS_NLM_LOADED= 9;
	
	private static final int	GET_DOS_PATH = 10;
	private static final int	COPY_FROM_DOS= 11;
	private static final int	COPY_TO_DOS= 12;
	private static final int	DOES_EXIST = 13;
	private static final int	SET_FILE_ATTR= 14;
	
	private static final int	GET_FILE_ATTR= 15;
	private static final int	SET_FILE_DATE_TIME= 16;
	private static final int	GET_FILE_DATE_TIME= 17;
	private static final int	GET_STREAM_SIZE= 18;
	private static final int	RENAME_DOS_FILE = 19;
	
	private static final int	MAKE_DIR_DOS = 25;
	private static final int	IS_A_DIRECTORY= 26;
	private static final int	ENUMERATE_A_DIRECTORY= 27;
	private static final int	UNLINK_DOS_FILE = 28;
	private static final int	GET_DOS_FREE_CLUSTERS= 29;
	private static final int	GET_DOS_CLUSTER_SIZE= 30;
	private static final int	GET_DOS_FREE_SPACE_IN_BYTES= 31;
	private static final int	GET_DOS_TOTAL_CLUSTERS = 32;

	private static final int	FAST_COPY_ZIP = 40;
	private static final int	GET_DOS_NLM_VERSION_BUFF= 41;
	private static final int	DOS_LIST_DIR = 42;
	private static final int	DOS_OPEN = 43;
	private static final int	DOS_CLOSE= 44;
	private static final int	DOS_READ = 45;
	private static final int	DOS_WRITE= 46;
	private static final int	DOS_SET_DATE_TIME_SPECIAL= 47;
	private static final int	EXECUTE_JAVA_PROCESS= 48;
	private static final int	CHECK_JAVA_PROCESS= 49;
	private static final int	REGISTRY_CMD = 60;
	private static final int	GET_SYS_SIZE = 61;
	private static final int	IS_NWDSLOGINEX_LOADED= 70;

	private static final int	NISPDOWN = 90;

	private static final int	GET_IP_ADDRESS = 101;

	// CPDATA requests
	private static final int	CPDATA_GET			= 110;
	/**
	 * Commands for the key and value store kept by the NISP provider; the CPData methods below
	 * send them with strings encoded by NISByteArrayOutputStream.
	 */
	private static final int	CPDATA_SET			= 111;
	private static final int	CPDATA_DELETE		= 112;
	private static final int	CPDATA_SAVE			= 113;
	private static final int	CPDATA_RESTORE		= 114;
	private static final int	CPDATA_DELETESAVEFILE= 115;	

	// System Requests.	
	private static final int	SYSTEM = 1;
	/**
	 * Selectors for getReturnCode: SYSTEM reads the status word at reply offset 4 and PROVIDER the
	 * one at offset 0.
	 */
	private static final int	PROVIDER = 2;
	
	// Agent return codes.
	private static final int	SPAWN_NLM_ERROR	= 1;
	/**
	 * Provider codes that the NIAGENT provider puts in a reply; internalLoadNLM expects NLM_LOADED
	 * and internalUnloadNLM expects NLM_UNLOADED, each with a system code of 0.
	 */
	private static final int	NLM_NOT_LOADED = 2;
	private static final int	NLM_LOADED= 3;
	private static final int	NLM_UNLOADED = 4;
	private static final int	NLM_NOT_UNLOADED= 5;
	private static final int	UNKNOWN_NIAGENT_VERB= 6;
	private static final int	UNKNOWN_NISP_VERB= 7;
	private static final int	NLM_DELETED= 8;
	
	/**
	 * Provider names written, with a one-byte length before them, at the start of every request
	 * buffer built by iSendCommand.
	 */
	private static final String	NIPROVIDER = "NIAGENT";
	private static final String	NISPPROVIDER = "NISP";
	private static final String	NISPPROVIDER2= "NISP2";

	/**
	 * Actions for processProxyRecord; the constructor also uses the same two values only to pick
	 * which parameter name goes into its error message.
	 */
	private static final int	ADD = 1;
	private static final int	MODULES	= 2;

	/**
	 * The server this proxy talks to; for a local target with no name given, it holds the host
	 * name from the native routines.
	 */
	private String			serverName = null;
	/**
	 * Provider named in each request this instance sends. Methods switch it to NISP for one call
	 * and put the saved value back, because sendCommand copies it into the request at the time of
	 * the call.
	 */
	private String			serviceProvider = null;
	private String			providerNLMname = null;
	private String			providerNLMSourcePath = null;

	/**
	 * When true, requests go through nativeNW.sendLocal and modules load as shared libraries, so
	 * no JNDI or NCP extension context is ever obtained.
	 */
	private boolean			isLocal = false;

	/**
	 * Set only by connect, after a remote connection succeeds; the static load and unload helpers
	 * use the copy of it found in InstanceAttributes.
	 */
	private Context			serverContext = null;
	private NCPExtensionDirContext	ncpExtensionContext = null;

	private NINativeRoutines	nativeNW = null;

	/**
	 * Cleared after a reboot or shutdown request so that a later disconnect skips unloading
	 * modules on a server that is going away.
	 */
	private boolean			unloadNLMS = true;
	/**
	 * True when the provider module is NISP.NLM itself; internalConnect then neither copies nor
	 * loads a separate provider module, and the disconnect code leaves it alone.
	 */
	private boolean			useNISPprovider = false;

	private InstallLog			logFile = null;
	
	/**
	 * Providers whose unload was put off because other proxies were still connected; the last
	 * disconnect for a server collects them with the MODULES action.
	 */
	private static Vector	pRecord = new Vector();	
	/**
	 * Every server and provider pair that connect has recorded, each with its own copy of the
	 * attributes, so that disconnectAll can unload providers on behalf of instances that may
	 * already be gone.
	 */
	private static Vector	pList = new Vector();	

	/**
	 * Starts as null, and a null encoding falls back to UTF8 in the three-argument CPData methods,
	 * so the one-argument forms encode in UTF8 unless this field holds another value.
	 */
	private String			defaultEncoding = null;

	/**
	 * Provider arguments must be both null, which selects NISP, or both non-empty. The server name
	 * may be replaced first, and connecting happens inside the constructor, so a failed connection
	 * throws InstallException and no object is returned.
	 */
	public RemoteNLMProxy(String serverNameParam, String providerID, String providerNlmName, 
		String providerNlmSourcePath) throws InstallException
	{
		// Local copy of the name; the field is assigned only after the provider checks pass, so a
		// rejected call never leaves a half-set name in the field.
		String	serverName;
		
		// Temporary hack to work around a problem in the installer.
		serverName = bethAnnWisemanWhileOnVacationKludge(serverNameParam);
	
		// Logs the name after the substitution above, which may differ from serverNameParam.
		System.out.println("RemoteNLMProxy.constructor: server= " + serverName);

		// If serverName is empty or null then we must be on Windows. Otherwise
		// we don't really know the server name to use yet.
		if (isEmpty(serverName))
		{
			 // An empty name is accepted only on OS type 1, where the local host name stands in
			 // for it and the target is treated as local.
			 if (Util.getOStype() != 1)
	            throw new InstallException("RemoteNLMProxy.RemoteNLMProxy:Invalid server name parameter.");
			 else
			 {
			 	nativeNW = new NINativeRoutines();
			 	serverName = nativeNW.getHostName();
			 	isLocal = true;
			 }
		}
		else
		{
			// check to see if this is the local machine.
			isLocal = isLocalServer(serverName);

			// have to have local nativeNW pointer for all OS's. We use it later.
			if (isLocal)
				 nativeNW = new NINativeRoutines();
		}

		// tighten restrictions on constructor parameters.
		if (providerID != null || providerNlmName != null)
		{
			// At least one of these parameters is invalid so we should throw an exception.
			int		whichValue = 0;
			// Examples: ("X", null) leaves whichValue at MODULES and throws naming
			// providerNlmName; ("", "Y") gives ADD and names providerID; ("X", "Y") leaves 0 and
			// passes.
			String	valueError = "";
			
			if (isEmpty(providerID))
				whichValue = ADD;
			else if (isEmpty(providerNlmName))
				whichValue = MODULES;
				
			if (whichValue != 0)
			{
				if (whichValue == ADD)
					valueError = "providerID";
				else if (whichValue == MODULES)
					valueError = "providerNlmName";
					
				throw new InstallException("RemoteNLMProxy.RemoteNLMProxy:Invalid constructor parameter: " + valueError);
			}
		}

		// ok, all parameters adhere to our standards so do the moves and 
		// hope for the best!
		this.serverName	= serverName;
		
		// Both values can be null only together here, after the check above, so the default makes
		// the NISP provider both the request target and the module name.
		if (providerID == null)
			providerID = NISPPROVIDER;

		if (providerNlmName == null)
			providerNlmName = NISPPROVIDER;

		this.serviceProvider= providerID;
		this.providerNLMname= providerNlmName;
		
		// The name is uppercased and given an extension: "nisp2" becomes "NISP2.NLM", while
		// "A.NLM" stays as it is.
		this.providerNLMname = providerNLMname.toUpperCase();
		if (providerNLMname.endsWith(".NLM") == false)
			this.providerNLMname += ".NLM";

		
		// Only the exact module NISP.NLM counts as the built-in provider; for it the source path
		// is dropped, since internalConnect never copies it from a user location.
		useNISPprovider = providerNLMname.equalsIgnoreCase("NISP.NLM");
																
		// if no need for providerNlmSourcePath then delete it.
		if (useNISPprovider == false)
			this.providerNLMSourcePath = providerNlmSourcePath;
		else
			this.providerNLMSourcePath = null;


		// make the actual connection.
		int return_code = connect();
		// connect returns 0 or one of the public status codes, and the exception text shows the
		// code in hex, so COULD_NOT_LOAD_AGENT appears as ea0c.
		if (return_code != 0)
		{
			System.out.println("RemoteNLMProxy.constructor: server= " + serverName + ". Failure!  retCode= " + return_code);
			
			throw new InstallException("RemoteNLMProxy.RemoteNLMProxy:Could not connect to remote server. Error: " + Integer.toHexString(return_code));
		}
		else
		{
			System.out.println("RemoteNLMProxy.constructor: server= " + serverName + ". Success!  isLocal=" + isLocal);
		}

	}

	
	// If the given server name is the server of the local c:\ drive, replace it with the
	// destination server stored in the install tree.
	private String bethAnnWisemanWhileOnVacationKludge(String w)
	{
		// Applies only on OS type 2 and for a non-empty name. If the name equals, ignoring case,
		// the server behind the local c:\ drive, the destination server of the root product
		// replaces it; in every other case, including a failed lookup, the name comes back
		// unchanged.
		String	ws = w;
		
		if ((ws == null) || (ws.equals("")))
			return ws;

		// Each early return hands back the caller's value, so the substitution happens only when
		// every check below passes.
		if (Util.getOSType() != 2)
			return ws;

		FileLocation location;
		// Asks FileLocation which server holds the local c:\ root; a null or empty answer means
		// that drive is not on a server and no substitution is made.
		location = new FileLocation("c:\\");
		String	data = location.getServer();

		if ((data == null) || (data.equals("")))
			return ws;

		if (ws.equalsIgnoreCase(data) == false)
			return ws;

		System.out.println("RemoteNLMProxy.bawKludge:ws = " + ws);
	
		// Reads the server of the first destination of the root product from the installer's tree,
		// through getDestServer.
		data = getDestServer();
		if ((data == null) || (data.equals("")))
		{
			System.out.println("RemoteNLMProxy.bawKludge:could not get dest server.");
			return ws;
		}

		System.out.println("RemoteNLMProxy.bawKludge:replaced " + ws + " with " + data);
		ws = data;
		return ws;
	}
	
	
	/**
	 * Returns null when the installer has no root product or no first destination, or when any
	 * step throws; the exception is only logged.
	 */
	private String getDestServer()
	{
		InstallNode 			rootProduct = null;
		InstallLocationProxy	destLocation = null;
		String					serverName = null;
				
		try
		{
			rootProduct = Driver.getInstance().getRootProductNode();
			if (rootProduct != null)
			{
				// Only destination index 0 is consulted, so with several destinations the first
				// one decides.
				destLocation = rootProduct.getDestinationLocation(0);
				if (destLocation != null)
					serverName = destLocation.getServerName();				
			}
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.bawKludge:exception getting serverName: " + e);
		}
		
		return serverName;		
	}
	

	/**
	 * Same as passing null for every provider argument: requests go to NISP and no user provider
	 * is copied.
	 */
	public RemoteNLMProxy(String serverNameParam) throws InstallException
	{
		this(serverNameParam, null, null, null);
	}

	/**
	 * Passes NISP for both provider arguments; since the module name then becomes NISP.NLM, the
	 * source path is dropped and the fields end up as with the one-argument constructor.
	 */
	public RemoteNLMProxy(String serverNameParam, boolean justTesting) throws InstallException
	{
		this(serverNameParam, NISPPROVIDER, NISPPROVIDER, "dummy string");
	}

	
	/**
	 * Only on OS type 1 can a name be local; it matches when it equals the native host name,
	 * ignoring case, or starts with TEMPORARY_ while the install mode is 4 or 5. On every other OS
	 * the result is false.
	 */
	private boolean isLocalServer(String serverName)
	{
		boolean retCode = false;
		
		// serverName is non-null here, because the constructor calls this only after its emptiness
		// check.
		if (Util.getOStype() == 1)
		{
			NINativeRoutines nativeNW = new NINativeRoutines();		
			
			String thisServer = nativeNW.getHostName();
			if (isEmpty(thisServer) == false)			
				retCode = thisServer.equalsIgnoreCase(serverName);
			
			// special case for temporary server names in install modes 4 and 5.
			if (retCode == false)
			{
				// Covers names such as "temporary_01": uppercasing first makes the prefix test
				// ignore case.
				if (serverName.toUpperCase().startsWith("TEMPORARY_"))
				{
					int installMode = new ToolKit().getInstallMode();
					if ((installMode == 4) || (installMode == 5))
						retCode = true;				
				}
			}						
		}

		return retCode;		
	}
	

	// Call this to see if the current NISP version can handle extended characters.
	public boolean extCharPassSupported()
	{
		// Result is true only when NISP answers the request with provider code 1; a failed send or
		// any other code gives false.
		boolean retCode = false;
		String savedProvider = serviceProvider;		
		
		// sendCommand copies serviceProvider at the moment of the call, so the field is switched
		// to NISP for this one request and the saved value is put back before returning.
		serviceProvider = NISPPROVIDER;

		try
		{
			RemoteResponse aResponse = sendCommand(IS_NWDSLOGINEX_LOADED, null, 0);	
			// Only the provider code is tested here, not the system code; an INVALID_NCP_CONTEXT
			// failure leaves the provider code at its default and so reads as false.
			if (aResponse.providerCode == 1)
				retCode= true;				
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.isNLMLoaded:Exception during send: " + e);
		}

		serviceProvider = savedProvider;
		
		return retCode;		
	}
	
	// Call this to see if an NLM is loaded on the remote server.
	public boolean isNLMLoaded(String nlmName)
	{
		// On a local target the native routines answer directly and the provider field is never
		// switched.
		if (isLocal)
			return nativeNW.isSharedLibraryLoaded(nlmName);
		
		boolean retCode = false;
		String savedProvider = serviceProvider;		
		
		serviceProvider = NISPPROVIDER;

		try
		{
			// The name is sent as raw bytes in the platform default charset, with no length
			// prefix, so the request payload is exactly the name.
			byte[] data = nlmName.getBytes();

			RemoteResponse aResponse = sendCommand(IS_NLM_LOADED, data, 0);	
			if (aResponse.providerCode == 1)
				retCode= true;				
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.isNLMLoaded:Exception during send: " + e);
		}

		serviceProvider = savedProvider;
		
		return retCode;		
	}

	/**
	 * Returns "" for a null key or a send that throws, null when either status code is nonzero or
	 * the reply is empty, and otherwise the reply decoded with the same encoding as the key.
	 * Callers must handle both "" and null as "no value".
	 */
	public String CPDataGet(String keyStr, String encoding)
	{
		String			retVal = null;
		String			savedProvider = serviceProvider;
		NISByteArrayOutputStream stream = null;
		RemoteResponse aResponse = null;
		
		serviceProvider = NISPPROVIDER;
		// The provider is switched before this check, so the early return has to restore it as
		// well.
		if (keyStr == null)
		{
			serviceProvider = savedProvider;
			return "";
		}

		if (encoding == null)
			encoding = "UTF8";

		try
		{
			stream = new NISByteArrayOutputStream(encoding, NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putString(keyStr);			
			// Up to 512 bytes of value come back after the 8-byte header.
			aResponse = sendCommand(CPDATA_GET, stream.toByteArray(), 512);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.CPDataGet: Key= " + keyStr + ". Exception during send: " + e);
			e.printStackTrace();
			serviceProvider = savedProvider;
			return "";
		}

		// Both codes must be 0; a missing key or a store error leaves retVal null rather than "".
		if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
		{
			if (aResponse.response != null)
			{
				try
				{
					// An unknown encoding name would already have failed when the stream was built
					// above and returned "", so the fallback below covers only a decoder that
					// fails at this later point.
					retVal = new String(aResponse.response, encoding);
				}
				catch(UnsupportedEncodingException e)
				{
					System.out.println("RemoteNLMProxy.CPDataGet: Exception " + e.toString());
					retVal = new String(aResponse.response);
				}
			}
		}

		serviceProvider = savedProvider;
		
		return retVal;		
	}

	/**
	 * Uses the instance default encoding, which CPDataGet turns into UTF8 when it is null.
	 */
	public String CPDataGet(String keyStr)
	{
		return CPDataGet(keyStr, this.defaultEncoding);
	}

	/**
	 * Forces UTF8, whatever defaultEncoding holds.
	 */
	public String CPDataGetUTF8(String keyStr)
	{
		return CPDataGet(keyStr, "UTF8");
	}

	
	/**
	 * Sends the key and then the value, each through putString in the given encoding. Failures are
	 * only logged, so callers cannot tell whether the value was stored; use CPDataGet to check.
	 */
	public void CPDataSet(String keyStr, String value, String encoding)
	{
		String			savedProvider = serviceProvider;
		NISByteArrayOutputStream stream = null;
		RemoteResponse aResponse = null;
		
		serviceProvider = NISPPROVIDER;

		if (keyStr == null)
		{
			serviceProvider = savedProvider;
			return;
		}

		if (encoding == null)
			encoding = "UTF8";
			
		try
		{
			stream = new NISByteArrayOutputStream(encoding, NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putString(keyStr);
			stream.putString(value);
			// No reply data is expected, so the reply size is 0 and only the status words come
			// back.
			aResponse = sendCommand(CPDATA_SET, stream.toByteArray(), 0);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.CPDataSet: key= " + keyStr + ". Exception during send: " + e);
			e.printStackTrace();
		}

		// aResponse stays null when the send threw, so the null test keeps this logging step from
		// failing after an exception.
		if ((aResponse != null) && ((aResponse.providerCode != 0) || (aResponse.sysCode != 0)))
			System.out.println("RemoteNLMProxy.CPDataSet: key= " + keyStr + " systemCode " 
						+ aResponse.sysCode + " providerCode " + aResponse.providerCode);
		
		serviceProvider = savedProvider;
	}
	
	public void CPDataSet(String keyStr, String value)
	{
		CPDataSet(keyStr, value, defaultEncoding);
	}

	public void CPDataSetUTF8(String keyStr, String value)
	{
		CPDataSet(keyStr, value, "UTF8");
	}

	/**
	 * Asks NISP to save the store; true only when both status codes are 0, and any failure is
	 * logged and gives false.
	 */
	public boolean CPDataSave()
	{
		boolean retVal = false;
		RemoteResponse aResponse = null;
		String			savedProvider = serviceProvider;
		
		serviceProvider = NISPPROVIDER;

		try
		{
			aResponse = sendCommand(CPDATA_SAVE, null, 0);
			if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
				retVal = true;
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.CPDataSave:Exception during send: " + e);
			e.printStackTrace();
		}

		if ((aResponse != null) && ((aResponse.providerCode != 0) || (aResponse.sysCode != 0)))
			System.out.println("RemoteNLMProxy.CPDataSave: systemCode " + aResponse.sysCode +
						" providerCode " + aResponse.providerCode);
		
		serviceProvider = savedProvider;

		return retVal;		
	}

	/**
	 * Mirror of CPDataSave with the restore command; the result follows the same rule of both
	 * status codes being 0.
	 */
	public boolean CPDataRestore()
	{
		boolean retVal = false;
		RemoteResponse aResponse = null;
		String			savedProvider = serviceProvider;
		
		serviceProvider = NISPPROVIDER;

		try
		{
			aResponse = sendCommand(CPDATA_RESTORE, null, 0);
			if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
				retVal = true;
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.CPDataRestore:Exception during send: " + e);
			e.printStackTrace();
		}

		if ((aResponse != null) && ((aResponse.providerCode != 0) || (aResponse.sysCode != 0)))
			System.out.println("RemoteNLMProxy.CPDataRestore: systemCode " + aResponse.sysCode +
						" providerCode " + aResponse.providerCode);
		
		serviceProvider = savedProvider;

		return retVal;		
	}

	/**
	 * True only when both status codes are 0; exceptions are logged and give false.
	 */
	public boolean CPDataDeleteSaveFile()
	{
		boolean retVal = false;
		String savedProvider = serviceProvider;
		
		serviceProvider = NISPPROVIDER;
		try
		{
			RemoteResponse aResponse = sendCommand(CPDATA_DELETESAVEFILE, null, 0);
			if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
				retVal = true;
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.CPDataDeleteSaveFile:Exception during send: " + e);
			e.printStackTrace();
		}

		serviceProvider = savedProvider;

		return retVal;		
	}

	
	/**
	 * A null key returns false before the provider is switched, so nothing needs restoring on that
	 * path.
	 */
	public boolean CPDataDelete(String keyStr)
	{
		RemoteResponse	aResponse;
		boolean retVal = false;
		
		if (keyStr == null)
			return retVal;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		NISByteArrayOutputStream stream = null;

		try
		{
			// The key is always encoded in UTF8 here, whatever encoding was used to set it, so a
			// key written with another encoding may not match.
			stream = new NISByteArrayOutputStream("UTF8", NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putString(keyStr);			
			aResponse = sendCommand(CPDATA_DELETE, stream.toByteArray(), 0);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.CPDataDelete: key= " + keyStr + ". Exception during send: " + e);
			e.printStackTrace();
			serviceProvider = savedProvider;
			return retVal;
		}

		if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0)) 
			retVal = true;

		if ((aResponse.providerCode != 0) || (aResponse.sysCode != 0))
			System.out.println("RemoteNLMProxy.CPDataDelete: key= " + keyStr + " systemCode " 
						+ aResponse.sysCode + " providerCode " + aResponse.providerCode);
		
		serviceProvider = savedProvider;
		
		return retVal;		
	}

	/**
	 * Returns the reply decoded with the platform charset, or null when the send throws, a status
	 * code is nonzero or the reply is empty.
	 */
	public String getDosCurrentWorkingPath()
	{
		RemoteResponse	aResponse;
		String retVal = null;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			// Leaves room for up to 500 bytes of path after the 8-byte header.
			aResponse = sendCommand(GET_DOS_PATH, null, 500);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.getDosCurrentWorkingPath: Exception during send: " + e);
			serviceProvider = savedProvider;
			return null;
		}

		if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
			if (aResponse.response != null)
				retVal = new String(aResponse.response);

		serviceProvider = savedProvider;
		
		return retVal;		
	}

	/**
	 * Sends the name as raw platform-charset bytes; true only when both status codes are 0, and a
	 * null name returns false before the provider is switched.
	 */
	public boolean copyFromDOS(String dosFileName)
	{
		RemoteResponse	aResponse;
		boolean retCode = false;

		if (dosFileName == null)
			return retCode;
				
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;
		
		byte[] data = null;

		// Unlike the path-based methods below, the name is not framed by putPathString, so the
		// whole payload is the name.
		data = dosFileName.getBytes();

		try
		{
			aResponse = sendCommand(COPY_FROM_DOS, data, 0);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.copyFromDOS:Exception during send: " + e);
			serviceProvider = savedProvider;
			return retCode;
		}

		if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
			retCode = true;

		serviceProvider = savedProvider;		
		return retCode;		
	}

	
	/**
	 * Packs bits 1 to 5 of attrBits into a flag word and sends it with the path. An empty path or
	 * a null BitSet returns false before the provider is switched.
	 */
	public boolean setFileAttributes(String filePath, BitSet attrBits)
	{
		RemoteResponse	aResponse;
		boolean			retCode = false;

		if ((isEmpty(filePath)) || (attrBits == null))
			return retCode;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			int	osAttrs = 0;

			// bit index n maps to OS attribute flag 1 << (n - 1); bit 0 has no flag.
			if (attrBits.get(0))
				osAttrs |= 0;
				
			// Example: bits {1, 3} give 1 | 4 = 5; bits from 6 upward are not sent.
			if (attrBits.get(1))
				osAttrs |= 1;
				
			if (attrBits.get(2))
				osAttrs |= 2;
				
			if (attrBits.get(3))
				osAttrs |= 4;
				
			if (attrBits.get(4))
				osAttrs |= 8;
				
			if (attrBits.get(5))
				osAttrs |= 0x10;
				
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(filePath);
			stream.putInt(osAttrs);
			// Payload is the framed path followed by the 4-byte flag word, written in Intel byte
			// order.
			aResponse= sendCommand(SET_FILE_ATTR, stream.toByteArray(), 0);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.setFileAttributes:Exception during send: " + e);
			serviceProvider = savedProvider;
			return retCode;
		}

		// Success is judged on the provider code alone; the system code is not checked here.
		if (aResponse.providerCode == 0)
			retCode = true;

		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * Sends both framed paths; the receiving side applies the date and time of srcPath to dstPath.
	 * Either path empty returns false.
	 */
	public boolean setFileDateTimeSpecial(String dstPath, String srcPath)
	{
		RemoteResponse	aResponse;
		boolean			retCode = false;

		if ((isEmpty(dstPath)) || isEmpty(srcPath))
			return retCode;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(dstPath);
			stream.putPathString(srcPath);
			// Success, as in setFileAttributes, depends only on the provider code.
			aResponse= sendCommand(DOS_SET_DATE_TIME_SPECIAL, stream.toByteArray(), 0);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.setFileDateTime: Exception during send: " + e);
			serviceProvider = savedProvider;
			return retCode;
		}

		if (aResponse.providerCode == 0)
			retCode = true;

		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * Packs the local time of dateTime into a 16-bit date word and a 16-bit time word and sends
	 * them after the path, each written as a 4-byte int.
	 */
	public boolean setFileDateTime(String filePath, Date dateTime)
	{
		RemoteResponse	aResponse;
		boolean			retCode = false;

		if (isEmpty(filePath) || (dateTime == null))
			return retCode;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(filePath);
			
			// convert the date to DOS format and send it up to the remote server.
			Calendar theCal = Calendar.getInstance();		
			theCal.setTime(dateTime);

			int dosDate = 0;
			int dosTime = 0;

			// The date word holds the year minus 1980 in bits 9 to 15, the month in bits 5 to 8
			// and the day in bits 0 to 4; the +1 turns the zero-based Calendar.MONTH into 1 to 12.
			dosDate = (theCal.get(Calendar.YEAR) - 1980) << 9;
			dosDate |= ((theCal.get(Calendar.MONTH) + 1) << 5);
			dosDate |= theCal.get(Calendar.DAY_OF_MONTH);

			// Example: hour 14, minute 30, second 42 give (14 << 11) | (30 << 5) | 21 = 28672 +
			// 960 + 21 = 29653.
			dosTime = (theCal.get(Calendar.HOUR_OF_DAY) << 11);
			dosTime |= (theCal.get(Calendar.MINUTE) << 5);
			// Seconds are stored halved, so 42 and 43 both become 21 and read back as 42.
			dosTime |= (theCal.get(Calendar.SECOND) >> 1);

			stream.putInt(dosDate);
			stream.putInt(dosTime);
						
			aResponse= sendCommand(SET_FILE_DATE_TIME, stream.toByteArray(), 0);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.setFileDateTime: Exception during send: " + e);
			serviceProvider = savedProvider;
			return retCode;
		}

		if (aResponse.providerCode == 0)
			retCode = true;

		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * Reverses the packing of setFileDateTime; returns null for an empty path, a nonzero provider
	 * code or a failed send.
	 */
	public Date getFileDateTime(String filePath)
	{
		RemoteResponse	aResponse;
		Date			dateTime = null;

		if (isEmpty(filePath))
			return dateTime;
			
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		Calendar	theCal;
		
		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(filePath);
			// The reply carries the two 16-bit words in 4 bytes: date first, then time.
			aResponse = sendCommand(GET_FILE_DATE_TIME, stream.toByteArray(), 4);
			if (aResponse.providerCode == 0)
			{
				NISByteArrayInputStream dataStream = new NISByteArrayInputStream(aResponse.response);
				int dosDate = 0;
				int dosTime = 0;

				dosDate = dataStream.getShort() & 0xFFFF;	// unsigned, as the fields fill all 16 bits
				dosTime = dataStream.getShort() & 0xFFFF;
				
				theCal = Calendar.getInstance();
				// Time example: a time word of 29653 decodes to hour 29653 >> 11 = 14, minute
				// (29653 >> 5) & 63 = 30, second (29653 & 31) << 1 = 42. The month field is
				// reduced by 1 for Calendar's zero-based months.
				theCal.set((dosDate >> 9) + 1980,
						(((dosDate >> 5) & 15) - 1),
						(dosDate & 31),
						(dosTime >> 11),
						((dosTime >> 5) & 63),
						((dosTime & 31) << 1));

				dateTime = theCal.getTime();
			}
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.getFileDateTime: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return dateTime;		
	}

	
	// Call this to get the attributes of a given file.
	public BitSet getFileAttributes(String filePath)
	{
		RemoteResponse	aResponse;
		// Returns null when the path is null or the provider code is nonzero; an empty BitSet
		// means the file has none of the flags below.
		BitSet			attrBits = null;

		if (filePath == null)
			return attrBits;
		
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;
			
		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(filePath);
			aResponse = sendCommand(GET_FILE_ATTR, stream.toByteArray(), 4);
			if (aResponse.providerCode == 0)
			{
				NISByteArrayInputStream dataStream = new NISByteArrayInputStream(aResponse.response);
				int osAttrs = dataStream.getInt();
				// Each flag sets the bit one above its position, the reverse of setFileAttributes:
				// flag 4 sets bit 3, so a word of 5 gives bits {1, 3}.
				attrBits = new BitSet();
				
				if ((osAttrs & 1) != 0)
					attrBits.set(1);
				
				if ((osAttrs & 2) != 0)
					attrBits.set(2);
				
				if ((osAttrs & 4) != 0)
					attrBits.set(3);
				
				if ((osAttrs & 8) != 0)
					attrBits.set(4);
				
				if ((osAttrs & 0x10) != 0)
					attrBits.set(5);

				// Flag 0x20 maps to bit 6, which setFileAttributes never sends, so reading and
				// then writing back drops that bit.
				if ((osAttrs & 0x20) != 0)
					attrBits.set(6);
			}
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.setFileAttributes:Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return attrBits;		
	}

	
	// Call this to get the size of the passed file.
	public long getStreamSize(String filePath)
	{
		RemoteResponse	aResponse;
		// -1 stands for "unknown" when the path is null, the provider code is nonzero or the send
		// throws.
		long retSize = -1;

		if (filePath == null)
			return retSize;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;
		
		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(filePath);
			aResponse = sendCommand(GET_STREAM_SIZE, stream.toByteArray(), 4);

			if (aResponse.providerCode == 0)
			{
				NISByteArrayInputStream dataStream = new NISByteArrayInputStream(aResponse.response);
				// The size arrives as a 32-bit int and is widened to long.
				retSize = dataStream.getInt();
			}
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.setFileAttributes:Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retSize;		
	}

	/**
	 * Both names are framed with putPathString; true only when both status codes are 0. The log
	 * message on failure carries the name of doesDosFileExist.
	 */
	public boolean renameDOSFile(String oldNameIn, String newNameIn)
	{
		RemoteResponse aResponse;
		boolean retCode = false;

		if ((isEmpty(oldNameIn)) || (isEmpty(newNameIn)))
			return retCode;
			
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(oldNameIn);
			stream.putPathString(newNameIn);			
			aResponse= sendCommand(RENAME_DOS_FILE, stream.toByteArray(), 0);
			
			if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
				retCode = true;
									
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.doesDosFileExist:Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retCode;		
	}
	
	/**
	 * Sends the directory and the file name as two framed paths; existence is signalled by both
	 * status codes being 0, so a failed send also reads as "does not exist".
	 */
	public boolean doesDosFileExist(String path, String fileNameIn)
	{
		RemoteResponse aResponse;
		boolean retCode = false;

		if (isEmpty(path))
			return retCode;
			
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);
			stream.putPathString(fileNameIn);			
			aResponse= sendCommand(DOES_EXIST, stream.toByteArray(), 0);
			
			if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
				retCode = true;
									
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.doesDosFileExist:Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * True only when both status codes are 0; an empty path returns false before the provider is
	 * switched.
	 */
	public boolean makeDOSDirectory(String path)
	{
		RemoteResponse aResponse;
		boolean retCode = false;

		if (isEmpty(path))
			return retCode;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);
			aResponse= sendCommand(MAKE_DIR_DOS, stream.toByteArray(), 0);
			if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
				retCode = true;
									
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.makeDOSDirectory: Exception during send: " + e);
		}


		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * Here a directory is signalled by provider code 1 with system code 0, not by 0 as in most
	 * other calls.
	 */
	public boolean isADirectory(String path)
	{
		RemoteResponse aResponse;
		boolean retCode = false;

		if (isEmpty(path))
			return retCode;
			
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);
			aResponse= sendCommand(IS_A_DIRECTORY, stream.toByteArray(), 0);
			
			if ((aResponse.providerCode == 1) && (aResponse.sysCode == 0))
				retCode = true;
									
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.isADirectory: Exception during send: " + e);
			e.printStackTrace();
		}


		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * Builds the listing page by page. The first request carries flag 0, and while the provider
	 * code stays positive another request with flag 1 asks for the next page; a provider code of 0
	 * marks the last page. A failed follow-up page gives null, discarding the names gathered so
	 * far.
	 */
	public Vector getDOSFileList2(String path)
	{
		RemoteResponse aResponse;
		Vector dosFileList = null;
		
		if (isEmpty(path))
			return dosFileList;
			
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);
			// The int after the path selects the page: 0 starts the enumeration and 1 continues
			// it.
			stream.putInt(0);
			aResponse= sendCommand(ENUMERATE_A_DIRECTORY, stream.toByteArray(), 10240);

			// With system code 0 an empty Vector is returned even when the provider code is
			// negative, because the loop below is then skipped.
			if ((aResponse.sysCode == 0))
			{
				dosFileList = new Vector();
								
				// Provider code above 0 means more pages follow; 0 means this page is the last
				// one.
				while(aResponse.providerCode >= 0)
				{
					NISByteArrayInputStream dataStream = new NISByteArrayInputStream(aResponse.response);
				
					String theName;

					// The first name of a page is added without the checks below; later names end
					// the page when empty, when starting with a space, or when reading runs past
					// the buffer.
					theName = dataStream.getPathString();
					while(theName != null)
					{
						dosFileList.addElement(theName);
						try
						{
							theName = dataStream.getPathString();
							// These end markers stop reading the page; the marker name itself is
							// not added.
							if (theName.length() == 0)
								break;
							if (theName.startsWith(" ") == true)
								break;
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							break;
						}
					}

				 	// Is there more data to read?
					if (aResponse.providerCode == 0)
						break;

					// The stream is reset and the same path rewritten, so each continuation
					// request is the path plus flag 1.
					stream.reset();
					stream.putPathString(path);
					stream.putInt(1);
					aResponse= sendCommand(ENUMERATE_A_DIRECTORY, stream.toByteArray(), 10240);
					// A failed continuation sets the result to null, so a partial listing is never
					// returned on this path.
					if (aResponse.sysCode != 0)
					{
						dosFileList = null;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.isADirectory: Exception during send: " + e);
		}


		serviceProvider = savedProvider;		
		return dosFileList;		
	}

	/**
	 * Single-request listing: returns null for an empty path, a failed request or an empty reply,
	 * and otherwise a Vector of every framed name in the reply.
	 */
	public Vector getDOSFileList(String path)
	{
		if (isEmpty(path))
			return null;

		RemoteResponse aResponse;
		Vector dosFileList = null;
		
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);
			// The whole listing must fit in one reply of up to 65000 bytes, because no paging is
			// done here.
			aResponse= sendCommand(DOS_LIST_DIR, stream.toByteArray(), MAX_FILE_BUFFER_SIZE);

			if ((aResponse.sysCode == 0) && (aResponse.providerCode == 0))
			{
				NISByteArrayInputStream dataStream = null;
			
				// The provider is restored on this early return too, since the block below also
				// ends by restoring it.
				if ((aResponse.response != null) && (aResponse.response.length > 0))
					dataStream = new NISByteArrayInputStream(aResponse.response);
				else
				{
					serviceProvider = savedProvider;
					return null;
				}
					
				String theString;
					
				dosFileList = new Vector();
				
				// Reading stops at a null name or when getPathString throws past the end of the
				// buffer; names read before that point are kept.
				try
				{				
					theString = dataStream.getPathString();
				
					while(theString != null)
					{
						dosFileList.addElement(theString);
						theString = dataStream.getPathString();
					}
				}
				catch(Exception e)
				{
					// we either got the last element or we had a failure. either way.
					// stop trying.
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.getDOSFileList: Exception during send: " + e);
			e.printStackTrace();
		}


		serviceProvider = savedProvider;		
		return dosFileList;		
	}

	/**
	 * Opens a file on the remote side for the dosRead and dosWrite calls that follow; no handle
	 * comes back, so the open file is tracked by the receiving side and dosClose must follow.
	 * Returns 0 on success and -1 otherwise.
	 */
	public int dosOpen(String fileName, boolean readOnly)
	{
		RemoteResponse aResponse;
		int retCode = -1;

		if (isEmpty(fileName))
			return retCode;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;
		
		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);				
			stream.putPathString(fileName);
			// The flag is 1 for read and 0 for write, and dosClose must be called with the same
			// flag.
			if (readOnly == true)
				stream.putInt(1);
			else
				stream.putInt(0);
				
			aResponse= sendCommand(DOS_OPEN, stream.toByteArray(), 0);

			if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
				retCode = 0;
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.dosOpenRead: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * Sends only the 1 or 0 read flag; returns -1 when either status code is nonzero.
	 */
	public int dosClose(boolean readOnly)
	{
		RemoteResponse aResponse;
		int retCode = 0;
		byte[]	data= null;

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	

		if (readOnly == true)
			stream.putInt(1);
		else
			stream.putInt(0);

		data= stream.toByteArray();

		try
		{
			aResponse= sendCommand(DOS_CLOSE, data, 0);

			if ((aResponse.providerCode != 0) || (aResponse.sysCode != 0))
				retCode = -1;

		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.dosOpenRead: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * Reads the next block of the file opened by dosOpen. The status goes into the caller's
	 * RemoteResponse: 0 for success, -1 for a provider error, -2 for a system error, -3 for a
	 * failed send. A null return with status 0 means the reply carried no data.
	 */
	public byte[] dosRead(RemoteResponse response)
	{
		if (response == null)
			return null;
			
		// The caller's object is reset first, so a status left over from an earlier call cannot
		// hide this call's result.
		response.providerCode = 0;		
		
		RemoteResponse aResponse = null;
		byte[]	returnBuffer = null;
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			aResponse = sendCommand(DOS_READ, null, MAX_FILE_BUFFER_SIZE);

			if ((aResponse.providerCode != 0) || (aResponse.sysCode != 0))
			{
				// A provider error takes precedence when both codes are nonzero.
				if (aResponse.providerCode != 0)
					response.providerCode = -1;
				else
					response.providerCode = -2;
			}
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.dosWrite: Exception during send: " + e);
			response.providerCode = -3;
		}

		serviceProvider = savedProvider;		
		
		// aResponse is null after an exception, but status -3 already blocks this branch; the test
		// also covers a reply with no data.
		if ((response.providerCode == 0) && (aResponse != null))
		{
			if (aResponse.response != null)
				if (aResponse.response.length != 0)
					returnBuffer = aResponse.response;
		}
			
		return returnBuffer;		
	}

	/**
	 * The buffer is sent as the whole payload with no framing, so one call writes at most one
	 * request's worth of bytes. A null or empty buffer returns -1 without a request.
	 */
	public int dosWrite(byte[] buffer)
	{
		RemoteResponse aResponse;
		int retCode = 0;
		byte[]	data= null;

		if ((buffer == null) || (buffer.length == 0))
			return -1;

		data= buffer;
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			aResponse= sendCommand(DOS_WRITE, data, 0);

			if ((aResponse.providerCode != 0) || (aResponse.sysCode != 0))
				retCode = -1;

		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.dosWrite: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retCode;		
	}
	
	/**
	 * Returns the raw reply, up to 512 bytes after the header, for the caller to decode; null for
	 * an empty path or a failed send, and the status codes are not checked here.
	 */
	public RemoteResponse getDOSnlmVersionBuffer(String path)
	{
		RemoteResponse aResponse = null;

		if (isEmpty(path))
			return aResponse;
			
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);
			aResponse = sendCommand(GET_DOS_NLM_VERSION_BUFF, stream.toByteArray(), 512);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.getDOSnlmVersionBuffer: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return aResponse;	
	}
	
	/**
	 * True only when both status codes are 0; an empty path returns false without a request.
	 */
	public boolean unlinkDOSFile(String path)
	{
		RemoteResponse aResponse;
		boolean retCode = false;

		if (isEmpty(path))
			return retCode;
			
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);
			aResponse= sendCommand(UNLINK_DOS_FILE, stream.toByteArray(), 0);

			if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
				retCode = true;
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.unlinkDOSFile: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retCode;		
	}

	/**
	 * These four size queries share one shape: a framed path goes out, a 4-byte int comes back,
	 * and -1 means an empty path, a nonzero provider code or a failed send.
	 */
	public long getDOSFreeClusters(String path)
	{
		long retSize = -1;
		RemoteResponse aResponse;

		if (isEmpty(path))
			return retSize;
			
		String savedProvider = serviceProvider;		
		serviceProvider	 = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);		
			aResponse= sendCommand(GET_DOS_FREE_CLUSTERS, stream.toByteArray(), 4);
			if (aResponse.providerCode == 0)
			{
				NISByteArrayInputStream dataStream = new NISByteArrayInputStream(aResponse.response);
				retSize = dataStream.getInt();
			} 		
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.getDOSFreeClusters: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retSize;		
	}

	/**
	 * Same request shape as getDOSFreeClusters, asking for the cluster size.
	 */
	public long getDOSClusterSize(String path)
	{
		long retSize = -1;
		RemoteResponse aResponse;

		if (isEmpty(path))
			return retSize;
			
		String savedProvider = serviceProvider;		
		serviceProvider	 = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);		
			aResponse= sendCommand(GET_DOS_CLUSTER_SIZE, stream.toByteArray(), 4);
			if (aResponse.providerCode == 0)
			{
				NISByteArrayInputStream dataStream = new NISByteArrayInputStream(aResponse.response);
				retSize = dataStream.getInt();
			} 		
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.getDOSClusterSize: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retSize;		
	}
	
	/**
	 * The free byte count arrives as a 32-bit int, so the value is limited to what an int can hold
	 * before widening.
	 */
	public long getDOSFreeSpace(String path)
	{
		long retSize = -1;
		RemoteResponse aResponse;

		if (isEmpty(path))
			return retSize;
			
		String savedProvider = serviceProvider;		
		serviceProvider	 = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);		
			aResponse= sendCommand(GET_DOS_FREE_SPACE_IN_BYTES, stream.toByteArray(), 4);
			if (aResponse.providerCode == 0)
			{
				NISByteArrayInputStream dataStream = new NISByteArrayInputStream(aResponse.response);
				retSize = dataStream.getInt();
			} 		
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.getDOSFreeSpace: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retSize;		
	}

	/**
	 * Same request shape as getDOSFreeClusters, asking for the total cluster count.
	 */
	public long getDOSTotalClusters(String path)
	{
		long retSize = -1;
		RemoteResponse aResponse;

		if (isEmpty(path))
			return retSize;
			
		String savedProvider = serviceProvider;		
		serviceProvider	 = NISPPROVIDER;

		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			stream.putPathString(path);		
			aResponse= sendCommand(GET_DOS_TOTAL_CLUSTERS, stream.toByteArray(), 4);
			if (aResponse.providerCode == 0)
			{
				NISByteArrayInputStream dataStream = new NISByteArrayInputStream(aResponse.response);
				retSize = dataStream.getInt();
			} 		
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.getDOSFreeSpace: Exception during send: " + e);
		}

		serviceProvider = savedProvider;		
		return retSize;		
	}

	/**
	 * Counterpart of copyFromDOS: raw platform-charset bytes, true only when both status codes are
	 * 0.
	 */
	public boolean copyToDOS(String destination)
	{
		RemoteResponse	aResponse;
		boolean			retCode = false;

		if (destination == null)
			return retCode;
			
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		try
		{
		
			// The destination goes unframed, exactly as in copyFromDOS.
			aResponse= sendCommand(COPY_TO_DOS, destination.getBytes(), 0);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.copyToDOS:Exception during send: " + e);
			serviceProvider = savedProvider;
			return retCode;
		}

		if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
			retCode = true;

		serviceProvider = savedProvider;		
		return retCode;		
	}
	
	// Call this to load an nlm on the remote server.
	public boolean loadRemoteNLM(String nlmName) throws InstallException
	{
		// Copies the instance fields so the static loader can run without this object; a context
		// the loader finds is not written back.
		InstanceAttributes	iAttrs = this.getInstanceAttributes();
		return iLoadRemoteNLM(nlmName, iAttrs);
	}


	// Call this to load an nlm on the remote server.
	private static boolean iLoadRemoteNLM(String nlmName, InstanceAttributes iAttrs) throws InstallException
	{
		// The default form allows the fallback through the agent; internalConnect uses the
		// three-argument form with false while the agent itself is not loaded yet.
		return iLoadRemoteNLM(nlmName, iAttrs, true);
	}

	// Call this to load an nlm on the remote server.
	private static boolean iLoadRemoteNLM(String nlmName, InstanceAttributes iAttrs, boolean doInternal) throws InstallException
	{
		// Tries the local shared-library loader, then the server context, then, when doInternal is
		// set, a load request to NIAGENT. Returns false for an empty name, a missing context or a
		// context that is not an NWServer.
		boolean	retCode = false;

		if ((nlmName == null) || (nlmName.equals("")))
		{
			System.out.println("RemoteNLMProxy.loadRemoteNLM:Invalid parameter.");
			return retCode;
		}

		// A local target never uses JNDI; the native routines report success directly.
		if (iAttrs.isLocal)
			return new NINativeRoutines().loadSharedLibrary(nlmName);

		// use the saved serverContext.
		Context serverContext = iAttrs.serverContext;
		
		// A null context, as before connecting, gives false without trying the agent.
		if (serverContext == null)
			return retCode;
		
		NWServer aServer = null;

		// see if it is a real context.
		if (serverContext instanceof NWServer)
		{
			aServer = (NWServer)serverContext;
		
			try
			{
				// Any Throwable from the server load is caught, so even errors end in either the
				// fallback below or false.
				aServer.loadNLM(nlmName);
				return true;
			}
			catch(Throwable xe)
			{
				// completion code 514 from the server still counts as loaded.
				if (xe instanceof com.novell.java.lang.HasRootCause)
				{
					Throwable rootCause = ((com.novell.java.lang.HasRootCause)xe).getRootCause();
					if (rootCause instanceof NSIException)
						if (((NSIException)rootCause).getCCode() == 514)
							return true;
				}

				// the server context can go bad, so load through the NIAgent directly.
				if (doInternal)
					return internalLoadNLM(nlmName, iAttrs);
				return false;
 			}
		}
		else
		{
			System.out.println("RemoteNLMProxy.loadRemoteNLM:Context is not an instance " +
								"of NWServer. It is: " + serverContext.getClass().getName());
		}
			
		return retCode;		
	}

	// Call this to run a console command on the remote server.
	public boolean executeConsoleCommand(String command) throws InstallException
	{
		// Sends the command line as raw platform-charset bytes to NISP. Success is judged on the
		// system code only; an empty command returns false before the provider is switched.
		RemoteResponse aResponse;
		byte[] data = null;

		if (isEmpty(command))
		{
			System.out.println("RemoteNLMProxy.executeConsoleCommand:Invalid parameter.");
			return false;
		}

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;
		
		data = command.getBytes();

		// Unlike most NISP calls, exceptions from the send are not caught here and reach the
		// caller as InstallException.
		aResponse= sendCommand(SPAWN_PROCESS, data, 0);

		boolean retCode;
		if (aResponse.sysCode == 0)
			retCode = true;
		else
			retCode = false;

		serviceProvider = savedProvider;		
		return retCode;		
	}

	// Call this to start a java process on the remote server, optionally waiting for it to finish.
	public boolean executeJavaProcess(String command, boolean waitForCompletion) throws InstallException
	{
		// Starts the command through NISP; with waitForCompletion it polls CHECK_JAVA_PROCESS
		// every 15 seconds until provider code 0. A failed start throws "install failed", and no
		// completion within the poll limit throws "install timed out".
		RemoteResponse aResponse;
		byte[] data = null;

		if (isEmpty(command))
		{
			System.out.println("RemoteNLMProxy.executeJavaProcess:Invalid parameter.");
			return false;
		}

		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;
		
		try
		{
			NISByteArrayOutputStream stream = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);	
			// The command is framed with putPathString, unlike executeConsoleCommand, which sends
			// raw bytes.
			stream.putPathString(command);		
			data = stream.toByteArray();
		}
		catch (Exception jah)
		{
			throw new InstallException(jah.getMessage());
		}

		System.out.println("sending command " + command);
		aResponse= sendCommand(EXECUTE_JAVA_PROCESS, data, 0);

		// Both codes must be 0 for the start to count; any other result goes to the exception
		// below.
		if (aResponse.sysCode == 0 && aResponse.providerCode == 0) {
			if (waitForCompletion)
			{
				// tries starts at 1 and the loop runs while it is below 80, so at most 79 checks
				// and 79 sleeps happen, about 79 × 15 = 1185 seconds.
				int tries = 1;
				while (tries < 80)
				{
					System.out.println("Seeing if command is done " + command);
					aResponse= sendCommand(CHECK_JAVA_PROCESS, null, 0);
					if (aResponse.providerCode == 0)
						break;
					try
					{
						System.out.println("sleeping after sending command " + command);
						// An interrupted sleep skips the increment, so that round does not count
						// toward the limit.
						Thread.sleep(15000);
						tries++;
					}
					catch (Exception aray)
					{
					}
				}
				// Reaching 80 means the last check never saw provider code 0; the provider is
				// restored before throwing.
				if ( tries >= 80) {
					serviceProvider = savedProvider;
					throw new InstallException("install timed out");
				}
			}
			boolean retCode;
			serviceProvider = savedProvider;		
			retCode = (aResponse.sysCode == 0);
			return retCode;		
		}
		else
		{
			serviceProvider = savedProvider;
			throw new InstallException("install failed");
		}
	}

	// Call this to unload an nlm on the remote server.
	public boolean unloadRemoteNLM(String nlmName) throws InstallException
	{
		// The default unload allows the fallback through NIAGENT; cleanUp passes false instead.
		InstanceAttributes	iAttrs =this.getInstanceAttributes();
		return iUnloadNLM(nlmName, true, iAttrs);
	}

	// Call this to unload an nlm on the remote server.
	// private instance of unload.
	private static boolean iUnloadNLM(String nlmName, boolean useNIAgent, InstanceAttributes iAttrs) throws InstallException
	{
		// Same order as the loader: native on a local target, then the server context, then, when
		// useNIAgent is set, an unload request to NIAGENT. Returns false for an empty name or a
		// missing or wrong-typed context.
		boolean	retCode = false;

		if ((nlmName == null) || (nlmName.equals("")))
		{
			System.out.println("RemoteNLMProxy.unloadRemoteNLM:Invalid parameter.");
			return retCode;
		}

		if (iAttrs.isLocal)
			return new NINativeRoutines().unloadSharedLibrary(nlmName);

		// use the saved serverContext
		Context serverContext = iAttrs.serverContext;
		
		if (serverContext == null)
			return retCode;
		
		
		NWServer aServer = null;

		// see if it is a real context.
		if (serverContext instanceof NWServer)
		{
			aServer = (NWServer)serverContext;
		
			try
			{
				// Any Exception, including "not loaded", goes to the agent fallback when it is
				// allowed and to false otherwise.
				aServer.unloadNLM(nlmName);
				return true;
			}
			catch(Exception e)
			{
				// ok, either the nlm was not loaded to begin with. Or something else is wrong. 
				// either way let's be sure the niagent doesn't have it loaded.
				if (useNIAgent)
					return internalUnloadNLM(nlmName, iAttrs);
			}
		}
		else
		{
			System.out.println("RemoteNLMProxy.unloadRemoteNLM:Context is not an instance " +
								"of NWServer. It is: " + serverContext.getClass().getName());
		}
			
		return retCode;		
	}

	// Call this to get the name of the server.
	public String getServerName()
	{
		// May be the substituted destination server or the local host name, not necessarily the
		// constructor argument.
		return serverName;
	}
	
	// Call this to copy a file to the remote server.
	public boolean copyFileToServer(String fileName, String sourcePath, String destinationPathParam) throws InstallException
	{
		CopyEngine			aCopyEngine = null;

		boolean	retCode = false;

		if ((isEmpty(fileName)) || isEmpty(destinationPathParam))
			throw new InstallException("RemoteNLMProxy.copyFile:Invalid parameter.");

		// netware URLs are not accepted as the destination.
		String	destPath;
		// The prefix test is done on an uppercased copy, so any mix of case in the scheme is
		// rejected.
		String	compare= new String(destinationPathParam);
		
		compare = compare.toUpperCase();
		if ((compare.startsWith("NETWARE://")) == true)
			throw new InstallException("RemoteNLMProxy.copyFile:Invalid destination path format.");
			
		// For a remote target a file: path becomes a netware URL on this proxy's server; for a
		// local target it passes through unchanged.
		destPath = fixDestinationPath(destinationPathParam);

		if (isEmpty(sourcePath))
		{
			Driver		aDriver = null;

			// see who is calling us. Must we get current directory or can driver help?
			aDriver = Driver.getInstance();
			
			if (aDriver != null)
			{
				// aDriver.findBinFile returns full path including the actual file arg.
				// We need to strip off the file portion for out comming.
				sourcePath = Driver.getInstance().findBinFile(fileName);
				// findBinFile returns a full file path, and stripping the last component gives its
				// directory; a path with no separator becomes null and is rejected below.
				sourcePath = stripOffFileName(sourcePath);
			}
			else
			{
				// need to get current directory here.
				sourcePath = getCurrentWorkingDirectory();
				if (sourcePath == null)
				{
					System.out.println("RemoteNLMProxy.copyFileToServer:getCurrentDirectory returned a null.");
					return false;
				}
			}
		}
		
		if (isEmpty(sourcePath))
			throw new InstallException("RemoteNLMProxy.copyFile:Could not find file " + fileName + " at default locations.");

		// do the actual work.
		aCopyEngine = new CopyEngine();
		// The engine returns 0 on success; any other value gives false.
		int retVal = aCopyEngine.copy(fileName, sourcePath, destPath);
		if (retVal == 0)
			return true;

		return retCode;		
	}

	private String fixDestinationPath(String thePath)
	{
		// if the server name is the local host name then this is a local installation and we
		// needn't go into super-web mode here!
		if (isLocal == true)
			return thePath;

		// the passed path may be pastProdak format (file:///), we need to convert it to netware URL.
		String	theNewPath = thePath;
		String	tempString = new String(theNewPath).toUpperCase();

		if (tempString.startsWith("FILE:///"))
		{
			theNewPath = theNewPath.substring(8);
		}			
		else
		{
			if (tempString.startsWith("FILE://"))
				theNewPath = theNewPath.substring(7);			
		}			
		
		// ok, now we have the sub portion of the string to build the NetWare URL. Do it.
		StringBuffer theBuffer = new StringBuffer();
		
		theBuffer.append("netware://Servers/").append(serverName).append("/FileSystem");
		
		// Separators, including the drive colon, are dropped as delimiters, so empty segments from
		// doubled slashes vanish as well.
		StringTokenizer tokenField = new StringTokenizer(theNewPath, "/:\\");
		while(tokenField.hasMoreTokens())
			theBuffer.append("/").append(tokenField.nextToken());

		return theBuffer.toString();				
	}

	// Call this to get the provider being used.
	public String getProviderID()
	{
		// Returns the provider name saved in the instance, not the NISP name used for one call at
		// a time.
		return serviceProvider;
	}
	
	// Call this to connect to the server given in the constructor.
	public int connect()
	{
		// internalConnect may store new contexts in the snapshot; they are copied back into the
		// instance only for a remote target that connected with status 0.
		InstanceAttributes	iAttrs = getInstanceAttributes();
		int returnStatus = internalConnect(iAttrs);
		// A local target keeps its contexts null, since it talks through native routines.
		if (!isLocal)
		{
			if (returnStatus == 0)
			{
				serverContext = iAttrs.serverContext;
				ncpExtensionContext = iAttrs.ncpExtensionContext;
			}
		}

		// The provider is recorded whatever the status, with its own copy of the attributes, so
		// disconnectAll can later unload it even after this instance is gone.
		ProxyRecord rec = new ProxyRecord();
		rec.serverName = iAttrs.serverName;
		rec.providerNlmName = iAttrs.providerNLMname;
		rec.iAttrs = new InstanceAttributes();
		copyInstanceAttributes(iAttrs, rec.iAttrs);
		addProviderToList(rec);
		return returnStatus;
	}

	/**
	 * Copies field by field, so the contexts and native routines object are shared by reference
	 * between the two objects.
	 */
	private void copyInstanceAttributes(InstanceAttributes src, InstanceAttributes target)
	{
		if (src == null || target == null)
			return;
		target.serverName = src.serverName;
		target.serverContext = src.serverContext;
		target.serviceProvider= src.serviceProvider;
		target.isLocal= src.isLocal;
		target.useNISPprovider = src.useNISPprovider;
		target.providerNLMSourcePath = src.providerNLMSourcePath;
		target.providerNLMname = src.providerNLMname;
		target.nativeNW = src.nativeNW;
		target.ncpExtensionContext = src.ncpExtensionContext;
		target.unloadNLMS= src.unloadNLMS;
	}

	// should only be called by new instances.
	public static synchronized int internalConnect(InstanceAttributes iAttrs)
	{
		// Steps, in order: count this connection, decide whether the modules need installing, find
		// the source directories, check every location, get the server context, unload leftovers
		// on a first connection, copy files, load and ping NIAGENT, load and ping NISP, then load
		// the user provider. Every failure lowers the count again and returns its code; success
		// keeps the count raised until a disconnect.
		boolean			doSystemInit = false;
		int				retCode = 0;
		String			niagentPath= null;
		String			nispBinPath= null;

		Driver			aDriver = null;
	
		// The count is raised before doSystemInit reads it, so the first connection sees 1 and
		// always installs.
		incrementInstCount();		
		doSystemInit = doSystemInit(iAttrs);
		
		// check to see if we need to initialize nisp2.
		boolean doNisp2Init = true;
		// A provider named nisp2 is installed again only when its ping fails or this is the first
		// connection.
		if (iAttrs.serviceProvider.equalsIgnoreCase("nisp2"))
			doNisp2Init = doNisp2Init(iAttrs);	

		// Find the file locations to get the files to copy.
		FileLocation niagentLocation = null;
		FileLocation nispLocation = null;
		FileLocation destLocation = null;
		FileLocation userLocation = null;
		LoginPrompter	niagentLoginPrompter = null;
		LoginPrompter	nispLoginPrompter = null;
		LoginPrompter	destLoginPrompter = null;
		LoginPrompter	userLoginPrompter = null;
			

		AuthenticationSession niagentLoginSession;
		AuthenticationSession nispLoginSession;
		AuthenticationSession destLoginSession;
		AuthenticationSession userLoginSession;
	 
		// get the source and destination paths.
		aDriver = Driver.getInstance();		
		if (aDriver != null)
		{
			// aDriver.findBinFile returns full path including the actual file arg.
			// We need to strip off the file portion for out comming.
			niagentPath= aDriver.findBinFile("niagent.nlm");
			niagentPath= stripOffFileName(niagentPath);
			nispBinPath= aDriver.findBinFile("nisp.nlm");
			nispBinPath= stripOffFileName(nispBinPath);
			// Both files must be found through the installer; a missing one ends the connect
			// before anything is copied.
			if ((niagentPath == null) || (nispBinPath == null))
			{
				// ok, we need to fail and notify caller.
				System.out.println("RemoteNLMProxy.connect:Could not find system files.");
				retCode = COULD_NOT_COPY_SYSTEM_FILES;
				decrementInstCount();
				return retCode;
			}
		}
		else
		{
			// need to get current directory here.
			niagentPath = getCurrentWorkingDirectory();
			if (niagentPath == null)
			{
				System.out.println("RemoteNLMProxy.connect:getCurrentDirectory returned a null.");				
				retCode = COULD_NOT_GET_CURRENT_DIRECTORY;
				decrementInstCount();
				return retCode;
			}
			
			// Without an installer both system modules are taken from the current directory.
			nispBinPath = niagentPath;
		}

		// Each source and destination gets its own login session with prompting turned off, so a
		// location that needs credentials fails the check below instead of asking.
		niagentLoginSession = new AuthenticationSession();	
		niagentLoginSession.setLoginDescription(myGetMessage("RemoteNLMProxy.srcDescription", niagentPath));
		niagentLoginSession.setPromptFlag(false);
		niagentLoginSession.setDomainType(1);
		niagentLoginPrompter = new LoginPrompter(niagentLoginSession);
					
		nispLoginSession = new AuthenticationSession();		
		nispLoginSession.setLoginDescription(myGetMessage("RemoteNLMProxy.srcDescription", nispBinPath));
		nispLoginSession.setPromptFlag(false);
		nispLoginSession.setDomainType(1);
				
		nispLoginPrompter = new LoginPrompter(nispLoginSession);
	 
		destLoginSession = new AuthenticationSession();				
		destLoginSession.setLoginDescription(myGetMessage("RemoteNLMProxy.dstDescription", iAttrs.serverName));
		destLoginSession.setDomainType(1);
		// Only the destination session names the server, since the sources are local directories.
		destLoginSession.setServerName(iAttrs.serverName);
		destLoginSession.setPromptFlag(false);
			
		destLoginPrompter = new LoginPrompter(destLoginSession);
	 
		String	destPath = null;
		// got everything so let's setup locations.
		if (iAttrs.isLocal == false)
			destPath = "Netware://Servers/" + iAttrs.serverName + "/FileSystem/sys/ni/nis30/bin";
		else
			destPath= "file:///sys:/ni/nis30/bin";
			
		// All three locations are built before setPath is called on them, as the note below
		// requires.
		niagentLocation = new FileLocation(niagentPath, niagentLoginPrompter, new DiskPrompter());
		nispLocation = new FileLocation(nispBinPath, nispLoginPrompter, new DiskPrompter());
		destLocation= new FileLocation(destPath, destLoginPrompter, new DiskPrompter());

		// put these after above else we null pointer below.
		niagentLocation.setPath(niagentPath);
		nispLocation.setPath(nispBinPath);
		destLocation.setPath(destPath);

		// A user provider location is built only for a provider other than NISP; it is also the
		// only case where a source path must be worked out.
		if ((iAttrs.serviceProvider != null) && (iAttrs.useNISPprovider == false))
		{
			// See if we can calculate the source path. This could be called from within the
			// install itself or outside. If called from the install assume install file.
			// Otherwise, assume current working directory.
			
			if ((iAttrs.providerNLMSourcePath == null) || (iAttrs.providerNLMSourcePath.equals("")))
			{
				// ok, see if driver can help and get path.
				iAttrs.providerNLMSourcePath = (aDriver == null) ? null : aDriver.findBinFile(iAttrs.providerNLMname);
				// The installer's path is stripped to its directory; when that fails, the current
				// directory is used.
				iAttrs.providerNLMSourcePath = stripOffFileName(iAttrs.providerNLMSourcePath);
				if ((iAttrs.providerNLMSourcePath == null) || (iAttrs.providerNLMSourcePath.equals("")))
				{
					// not in install so just get current directory.
					iAttrs.providerNLMSourcePath = getCurrentWorkingDirectory();
				}
			}
			
			userLoginSession = new AuthenticationSession();										
			userLoginSession.setLoginDescription(myGetMessage("RemoteNLMProxy.userNlmDescription", iAttrs.providerNLMSourcePath));								
			userLoginSession.setDomainType(1);										
			userLoginSession.setPromptFlag(false);			
			userLoginPrompter = new LoginPrompter(userLoginSession);
							
			userLocation = new FileLocation(iAttrs.providerNLMSourcePath, userLoginPrompter, new DiskPrompter());			
			userLocation.setPath(iAttrs.providerNLMSourcePath);			
		}
		 
		// Make sure we can access all of the locations. For now no credentials dialogs.
		try
		{
			// we have all of the sources and destinations so go for it.	
			niagentLocation.validate(false, false);
			nispLocation.validate(false, false);
			// The destination is checked with a different second flag from the sources; any
			// exception from any check ends the connect with COULD_NOT_VALIDATE_LOCATIONS.
			destLocation.validate(false, true);
			
			if ((iAttrs.serviceProvider != null) && (iAttrs.useNISPprovider == false))
				userLocation.validate(false, false);			
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.connect:We were unable to validate locations: " + e);
			retCode = COULD_NOT_VALIDATE_LOCATIONS;
			decrementInstCount();
			return retCode;
		}

		// Get the server level jndi context.	
		if (iAttrs.isLocal == false)
		{			
			// When doSystemInit returned false, it already put fresh contexts into iAttrs, so this
			// lookup runs only when the modules must be installed.
			if (doSystemInit) {
				iAttrs.serverContext = initServerJNDIContext(iAttrs.serverName);
				if (iAttrs.serverContext == null)
				{
					decrementInstCount();
					return COULD_NOT_GET_SERVER_CONTEXT;
				}
			}
		}


		// Leftovers are unloaded only on the first connection, and never in the installer's
		// Uninstall mode.
		if (instanceCount <= 1) {
			if (aDriver == null || aDriver.getInstallationMode().equals("Uninstall") == false) {
				cleanUp(NIPROVIDER, NISPPROVIDER, iAttrs.providerNLMname, iAttrs);
			}
		}

		retCode = 0;
		
		// A local target needs no copy, since the files are taken to be in place already.
		if (doSystemInit)
		{
			boolean	systemFilesCopied = false;
			if (iAttrs.isLocal == false)
				systemFilesCopied = copySystemFiles(niagentLocation, nispLocation, destLocation);
			else
				systemFilesCopied = true;

			if (systemFilesCopied == false)
			{
				System.out.println("RemoteNLMProxy.connect:Could not copy system files to remote server.");
				retCode = COULD_NOT_COPY_SYSTEM_FILES;
				decrementInstCount();
				return retCode;
			}
		}
		 
		// now copy the proprietary implementation provider if needed. 
		if ((iAttrs.serviceProvider != null) && (iAttrs.useNISPprovider == false))
		{ 
			// skip nisp2 if it already answers or the target is local.
			if (iAttrs.serviceProvider.equalsIgnoreCase("nisp2") && (doNisp2Init == false || iAttrs.isLocal == true))
				System.out.println("RemoteNLMProxy.connect:Skipping copy of nisp2 service provider.");
			else {
					// The user module goes to the same destination directory as the system
					// modules.
					if (copyUserFile(iAttrs.providerNLMname, userLocation, destLocation) == false)
					{
						System.out.println("RemoteNLMProxy.connect:Could not copy " + iAttrs.providerNLMname + " to remote server.");							
						retCode = COULD_NOT_COPY_USER_FILE;
						decrementInstCount();
						return retCode;
					}
			}
		}
	 

		// Ok, files are all copied so lets let the system nlms access locations on server.
		try
		{
			if (doSystemInit) {
				// The agent must be loaded through the server here, with the agent fallback turned
				// off, because the agent is the module being loaded.
				if (iLoadRemoteNLM("sys:/ni/nis30/bin/niagent.nlm", iAttrs, false) == false)
				{
					System.out.println("RemoteNLMProxy.connect:Could not load niagent.nlm");							
					retCode = COULD_NOT_LOAD_AGENT;
					decrementInstCount();
					return retCode;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("RemoteNLMProxy.connect:Exception while loading niagent.nlm. Exception: " + e);							
			retCode = COULD_NOT_LOAD_AGENT;
			decrementInstCount();
			return retCode;
		}

		// ok, now get the NCP extension's context.
		if (iAttrs.isLocal == false)
		{		
			if (doSystemInit) {
				// The agent context can exist only after the agent is loaded, so this lookup has
				// to come after the load above.
				iAttrs.ncpExtensionContext = getNIAgentContext(iAttrs.serverContext, iAttrs.serverName, iAttrs);
				if (iAttrs.ncpExtensionContext == null)
				{
					retCode = COULD_NOT_GET_NCP_EXTENSION_CONTEXT;
					decrementInstCount();
					return retCode;
				}
			}
		}

		if (doSystemInit) {
			// A first failed ping is followed by up to 6 more, 5 seconds apart, about 30 seconds
			// in all.
			if (ping(iAttrs) == false)
			{
				boolean	agentAnswered = false;
				
				// retry the ping a few times, 5 seconds apart.
				for(int i = 0; i < 6; i++)
				{
					System.out.println("Retry " + (i + 1) + " -RemoteNLMProxy.connect:Could not communicate with niagent.nlm. Waiting 15 seconds to try again...");
					Util.delay(5000);
					if (ping(iAttrs) == true)
					{
						agentAnswered = true;
						break;
					}
				}
				if (agentAnswered == false)
				{
					System.out.println("RemoteNLMProxy.connect:Could not communicate with niagent.nlm");							
					retCode = COULD_NOT_ACCESS_AGENT;
					decrementInstCount();
					return retCode;
				}
			}
					
			// do the new and improved removeAll trick now.
			removeAllNISP(iAttrs);

			// NISP is first loaded through the agent; only if that fails, and after a 5-second
			// pause, through the server.
			if (internalLoadNLM("sys:/ni/nis30/bin/nisp.nlm", iAttrs) == false) {
				Util.delay(5000);
				try
				{
					// The agent fallback is off here because the agent has just been tried.
					if (iLoadRemoteNLM("sys:/ni/nis30/bin/nisp.nlm", iAttrs, false) == false)
					{
						System.out.println("RemoteNLMProxy.connect:Could not load system nlm");							
						retCode = COULD_NOT_LOAD_SYS_PROVIDER;
						decrementInstCount();
						return retCode;
					}
				}
				catch (Exception e)
				{
					System.out.println("RemoteNLMProxy.connect:Could not load system nlm. Exception: " + e);							
					retCode = COULD_NOT_LOAD_SYS_PROVIDER;
					decrementInstCount();
					return retCode;
				}
			}

			// ok, either ping worked or not. We need to load the system provider.
			if (pingNIsp(iAttrs) == false)
			{
				// Same retry pattern as the agent ping: up to 6 more pings, 5 seconds apart.
				boolean	nispAnswered = false;
				
				// retry the ping a few times, 5 seconds apart.
				for(int i = 0; i < 6; i++)
				{
					Util.delay(5000);
					if (pingNIsp(iAttrs) == true)
					{
						nispAnswered = true;
						break;
					}
				}
				if (nispAnswered == false)
				{
					System.out.println("RemoteNLMProxy.connect:Could not communicate with nisp.nlm");							
					retCode = COULD_NOT_ACCESS_SYS_PROVIDER;
					decrementInstCount();
					return retCode;
				}
			}	
		}
		

		// finally load any proprietary module if needed.
		if ((iAttrs.serviceProvider != null) && (iAttrs.useNISPprovider == false))
		{ 
			// skip nisp2 if it already answers.
			if (doNisp2Init == false && iAttrs.providerNLMname.equalsIgnoreCase("NISP2.NLM"))
				System.out.println("RemoteNLMProxy.connect:Skipping load of NISP2. ");
			else {
				// Four attempts in order: agent with the full path, agent with the bare name, then
				// after 5 seconds the server with the full path, then after another 5 seconds the
				// server with the bare name.
				if (internalLoadNLM("sys:/ni/nis30/bin/" + iAttrs.providerNLMname, iAttrs) == false &&
					!internalLoadNLM(iAttrs.providerNLMname, iAttrs))
				{
					boolean didNotLoad = false;
					Util.delay(5000);
					try {
						// Exceptions count as a failed attempt, so the next attempt still runs.
						if (iLoadRemoteNLM("sys:/ni/nis30/bin/" + iAttrs.providerNLMname, iAttrs, false) == false) 
							didNotLoad = true;
					}
					catch (Exception e)
					{
						didNotLoad = true;
					}
					if (didNotLoad) {
						// one last try if you please sire.
						boolean alsoDidNotLoad = false;
						try {
							Util.delay(5000);
							if (iLoadRemoteNLM(iAttrs.providerNLMname, iAttrs, false) == false) 
								alsoDidNotLoad = true;
						}
						catch (Exception e)
						{
							alsoDidNotLoad= true;
						}
						if (alsoDidNotLoad) {
							System.out.println("RemoteNLMProxy.connect:Could not load user provider: " + iAttrs.providerNLMname);							
							retCode = COULD_NOT_LOAD_USER_PROVIDER;
							decrementInstCount();
							return retCode;
						}
					}
				}
				// A pause after a successful load, before the connection is reported as ready.
				Util.delay(5000);
			}
		}
 
		// Reaching here means status 0, and the count stays raised for this connection.
		return retCode;
	}

	/**
	 * Returns true on the first connection. Otherwise, for a remote target, it fetches new server
	 * and agent contexts into iAttrs, quietly, and returns true if either is missing; it returns
	 * false only when both NIAGENT and NISP answer a ping. internalConnect relies on the contexts
	 * stored here when it skips its own lookups.
	 */
	private static boolean doSystemInit(InstanceAttributes iAttrs) {
		if (instanceCount <= 1)
			return true;

		if (iAttrs.isLocal == false) 
		{
			// This stores into the snapshot, so internalConnect and connect see the context found
			// here.
			iAttrs.serverContext = initServerJNDIContext(iAttrs.serverName);
			if (iAttrs.serverContext == null)
				return true;
			iAttrs.ncpExtensionContext = getNIAgentContext(iAttrs.serverContext, iAttrs.serverName, iAttrs, false);
			if (iAttrs.ncpExtensionContext == null)
				return true;
		}
		// Both must answer; a running agent without NISP still triggers a full install.
		if (ping(iAttrs) && pingNIsp(iAttrs))
			return false;
		return true;
	}

	/**
	 * True on the first connection or when nisp2 does not answer a ping; false means a running
	 * nisp2 can be reused.
	 */
	private static boolean doNisp2Init(InstanceAttributes iAttrs) {
		if (instanceCount <= 1)
			return true;
		if (pingNIsp2(iAttrs) == false)
			return true;
		return false;
	}

	/**
	 * Snapshot of every field the static helpers need; later changes to the snapshot reach the
	 * instance only through connect.
	 */
	private InstanceAttributes getInstanceAttributes()
	{
		InstanceAttributes	iAttrs = new InstanceAttributes();
		iAttrs.serverName = this.serverName;
		iAttrs.serverContext = this.serverContext;
		iAttrs.serviceProvider= this.serviceProvider;
		iAttrs.isLocal= this.isLocal;
		iAttrs.useNISPprovider = this.useNISPprovider;
		iAttrs.providerNLMSourcePath = this.providerNLMSourcePath;
		iAttrs.providerNLMname = this.providerNLMname;
		iAttrs.nativeNW = this.nativeNW;
		iAttrs.ncpExtensionContext = this.ncpExtensionContext;
		iAttrs.unloadNLMS= this.unloadNLMS;
		return iAttrs;
	}

	/**
	 * Carrier that lets the static and synchronized helpers act for one connection; they may store
	 * new contexts or a different provider name in it.
	 */
	private class InstanceAttributes {
		String			serverName = null;
		Context			serverContext = null;
		String			serviceProvider = null;
		boolean			isLocal = false;
		boolean			useNISPprovider = false;
		String			providerNLMSourcePath = null;
		String			providerNLMname = null;
		NINativeRoutines	nativeNW = null;
		NCPExtensionDirContext	ncpExtensionContext = null;
		boolean			unloadNLMS = true;
	}

	/**
	 * Unloads leftovers before a first install: the user provider, instprox and nisp2 unless one
	 * of them is the user provider, proxyName unless it equals the user provider, and niagent
	 * last. The agent fallback is off for all of them, failures are ignored, and a 5-second pause
	 * follows.
	 */
	public static void cleanUp(String niName, String proxyName, String userProxy, InstanceAttributes iAttrs) 
	{
		boolean	proxyIsNisp = false;
		boolean	nisp2Loaded = false;
		boolean instprox = false;

		try {
			if (userProxy != null && !userProxy.equals("")) {
				// The user provider is unloaded first, before the modules it may depend on.
				iUnloadNLM(userProxy, false, iAttrs);		
				if ((proxyName != null) && (proxyName.equalsIgnoreCase(userProxy)))
					proxyIsNisp = true;

				if (userProxy.equalsIgnoreCase("nisp2"))
					nisp2Loaded = true;
				if (userProxy.equalsIgnoreCase("instprox"))
					instprox = true;
			}

			// The names compared here are the values passed in, so matching depends on how the
			// caller spells them.
			if (!instprox)
				iUnloadNLM("instprox", false, iAttrs);
			if (!nisp2Loaded)
				iUnloadNLM("nisp2", false, iAttrs);

			if (!proxyIsNisp)
				iUnloadNLM(proxyName, false, iAttrs);
			// The agent goes last, after every provider it could be hosting.
			iUnloadNLM(niName, false, iAttrs);
		}
		catch (InstallException e) {}

		// The pause gives the server time to finish unloading before files are copied over the
		// modules.
		Util.delay(5000);
	}

	// Call this to disconnect from the remote server.
	public int disconnectAll()
	{
		// Unloads every recorded provider for this server plus the system modules and resets the
		// shared count to 0, ending the connections of other proxies to the same server too.
		return internalDisconnect(true, new ProxyRecord(), getInstanceAttributes());
	}

	// Call this to disconnect from the remote server.
	public int disconnect()
	{
		// Releases only this instance's share; modules are unloaded only when this is the last
		// connection.
		return internalDisconnect(false, new ProxyRecord(), getInstanceAttributes());
	}

	// call this to cleanup all the providers with services for the given server. This
	// is done to support the broadcast feature.
	private static void closeAllProvidersForSpecificServer(String server, InstanceAttributes iAttrs)
	{
		// Walks pList and unloads each recorded provider for the server, using the attributes
		// saved with it. Then, when the caller's attributes allow unloading, it unloads
		// INSTPROX.NLM if it was not seen, then NISP.NLM and NIAGENT.NLM, through the caller's
		// attributes.
		if (server == null)
			return;

		System.out.println("RemoteNLMProxy.closeAllProvidersForSpecificServer:called with server: " + server);
	

		int size = pList.size();

		if (size <= 0)
			return;
		
		ProxyRecord aRecord= null;
		boolean		instprovFound = false;
		
		// Records without a name or server, and the two system modules, are skipped; the server
		// name is matched ignoring case.
		for(int i = 0; i < size; i++)
		{
			aRecord =(ProxyRecord) pList.elementAt(i);
			// kill these cases.
			// case 1: provider not set.
			if ((aRecord.providerNlmName == null) || (aRecord.providerNlmName.equals("")))
				continue;
			if ((aRecord.serverName == null) || (aRecord.serverName.equals("")))
				continue;

			// case 2: we don't handle nisp.nlm or niagent.nlm here.
			if (aRecord.providerNlmName.equalsIgnoreCase("NISP.NLM"))
				continue;
			if (aRecord.providerNlmName.equalsIgnoreCase("NIAGENT.NLM"))
				continue;
			
			if (server.equalsIgnoreCase(aRecord.serverName) == false) 
					continue;

					// Each provider is unloaded with the attributes saved when it connected, so
					// the context of that connection is used.
					unloadProvider(aRecord.providerNlmName, aRecord.iAttrs);
					if (aRecord.providerNlmName.equalsIgnoreCase("INSTPROX.NLM"))
						instprovFound = true;
		}

		// this will always exist but NISP may or may not exist on the remote.
		if (iAttrs.unloadNLMS) {
			// The system modules are unloaded only after every provider found above.
			if (!instprovFound) 
				unloadProvider("INSTPROX.NLM", iAttrs);
			unloadProvider("NISP.NLM", iAttrs);
			unloadProvider("NIAGENT.NLM", iAttrs);
		}
	}

	/**
	 * Unloads with the agent fallback on; failures and exceptions are only logged.
	 */
	private static void unloadProvider(String provider, InstanceAttributes iAttrs)
	{
		try
		{
			if (iUnloadNLM(provider, true, iAttrs) == false)
				System.out.println("RemoteNLMProxy.unloadProvider:Could not unload " + provider);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.unloadProvider:Exception while unloading " + provider + ". Exception: " + e);
		}
	}
	
	// Call this to disconnect from the remote server.
	// private instance of disconnect.
	public static synchronized int internalDisconnect(boolean all, ProxyRecord aRecord, InstanceAttributes iAttrs)
	{
		// Three paths: all tears everything down and zeroes the count; a count above 1 only
		// records the provider for later; the last connection unloads the recorded providers, its
		// own provider, nisp2, nisp and niagent in that order. The result holds the code of the
		// last failed unload, or 0.
		int retCode = 0;

		// Returns 0 even if some unloads failed, since the close routine only logs them.
		if (all) {
			closeAllProvidersForSpecificServer(iAttrs.serverName, iAttrs);
			instanceCount = 0;
			return 0;
		}

		// Other proxies still use the modules, so the provider is queued in pRecord for whichever
		// disconnect comes last.
		if (instanceCount > 1) {
			aRecord.serverName = iAttrs.serverName;
			aRecord.providerNlmName = iAttrs.providerNLMname;
			processProxyRecord(ADD, aRecord, iAttrs.serverName);
			decrementInstCount();
			return 0;
		}
		
		boolean nisp2Loaded = false;

		if (iAttrs.unloadNLMS) {
			// MODULES marks each returned record as done, so a provider is unloaded at most once
			// until it is queued again.
			String[] proxies = processProxyRecord(MODULES, null, iAttrs.serverName);

			
			if (proxies != null) {
				String thisProxy = null;
				for (int i = 0; i < proxies.length; i++) {
					// unload all providers.
					thisProxy = proxies[i];
					// Recorded providers are unloaded only when this instance uses a provider of
					// its own; its own name is skipped here and unloaded just below.
					if (iAttrs.providerNLMname != null) 
						if (iAttrs.useNISPprovider == false)
							if (thisProxy.equalsIgnoreCase(iAttrs.providerNLMname) != true) {
								try
								{
									if (iUnloadNLM(thisProxy, true, iAttrs) == false) 				
										System.out.println("RemoteNLMProxy.disconnect:Could not unload " + iAttrs.providerNLMname);
									else {
										if (thisProxy.equalsIgnoreCase("nisp2") || thisProxy.equalsIgnoreCase("nisp2.nlm")) 
											nisp2Loaded = true;
									}
								}
								catch(Exception e)
								{
									System.out.println("RemoteNLMProxy.disconnect:Exception while unloading " + iAttrs.providerNLMname + ". Exception: " + e);
								}
							}
				}
			}
			
			// The instance's own provider is unloaded after the queued ones.
			if (iAttrs.providerNLMname != null) {
				if (iAttrs.useNISPprovider == false) {
					try
					{
						if (iUnloadNLM(iAttrs.providerNLMname, true, iAttrs) == false) 
						{
							System.out.println("RemoteNLMProxy.disconnect:Could not unload " + iAttrs.providerNLMname);
							retCode = COULD_NOT_UNLOAD_CUSTOM_PROVIDER;
						}
					}
					catch(Exception e)
					{
						System.out.println("RemoteNLMProxy.disconnect:Exception while unloading " + iAttrs.providerNLMname + ". Exception: " + e);
						retCode = COULD_NOT_UNLOAD_CUSTOM_PROVIDER;
					}
				}
			}

			try {
				// nisp2 is skipped when it was already unloaded among the queued providers.
				if (nisp2Loaded != true) { 
					boolean res = iUnloadNLM("nisp2.nlm", true, iAttrs);
					if (res == false) 
					{
						System.out.println("RemoteNLMProxy.disconnect:Could not unload Nisp2 system NLM.");
						retCode = COULD_NOT_UNLOAD_SYS_PROVIDER;
					}
				}
			}
			catch(Exception e)
			{
				System.out.println("RemoteNLMProxy.disconnect:Exception while unloading Nisp2 system NLM. Exception: " + e);
				retCode = COULD_NOT_UNLOAD_SYS_PROVIDER;
			}
		
			try {
				// NISP goes after every provider, and NIAGENT last, as in cleanUp.
				if (iUnloadNLM("nisp.nlm", true, iAttrs) == false) 
				{
					System.out.println("RemoteNLMProxy.disconnect:Could not unload system NLM.");
					retCode = COULD_NOT_UNLOAD_SYS_PROVIDER;
				}
			}
			catch(Exception e)
			{
				System.out.println("RemoteNLMProxy.disconnect:Exception while unloading system NLM. Exception: " + e);
				retCode = COULD_NOT_UNLOAD_SYS_PROVIDER;
			}
		
			try
			{
				// Each unload has its own catch, so one failure does not stop the ones after it.
				if (iUnloadNLM("niagent.nlm", true, iAttrs) == false)
				{
					System.out.println("RemoteNLMProxy.disconnect:Could not unload NIAGENT.NLM.");
					retCode = COULD_NOT_UNLOAD_AGENT;
				}
			}
			catch(Exception e)
			{
				System.out.println("RemoteNLMProxy.disconnect:Exception while unloading NIAGENT.NLM. Exception: " + e);
				retCode = COULD_NOT_UNLOAD_AGENT;
			}
		}
			
		// Reached by the last-connection path, also when unloadNLMS is false and nothing was
		// unloaded.
		decrementInstCount();
		return retCode;		
	}

	// Call this to reboot the remote server.
	public void remoteServerReboot(int delay_time) throws InstallException
	{
		// Sends the delay to NISP as 4 bytes, high byte first, and clears unloadNLMS so the later
		// disconnect leaves the modules loaded. The reply is not checked.
		RemoteResponse aResponse;
		byte[] byteBuff= null;
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		byteBuff = new byte[4];
		// Example: a delay of 300 is 0x0000012C and goes out as 00 00 01 2C.
		byteBuff[0] = (byte) ((delay_time >>> 24) & 0xFF);
		byteBuff[1] = (byte) ((delay_time >>> 16) & 0xFF);
		byteBuff[2] = (byte) ((delay_time >>>  8) & 0xFF);
		byteBuff[3] = (byte) ((delay_time >>>  0) & 0xFF);
		
		aResponse= sendCommand(NISPREBOOT, byteBuff, 0);

		// The flag is copied into every later snapshot, so disconnect and disconnectAll skip their
		// unload steps.
		unloadNLMS = false;
	
		serviceProvider = savedProvider;		
		return;			
	}

	public void remoteServerReboot() throws InstallException
	{
		remoteServerReboot(0);
	}
	
	/**
	 * Same 4-byte layout and same unloadNLMS effect as remoteServerReboot, with the NISPDOWN
	 * command.
	 */
	public void remoteDownServer(int delay_time) throws InstallException
	{
		RemoteResponse aResponse;
		byte[] byteBuff= null;
		String savedProvider = serviceProvider;		
		serviceProvider = NISPPROVIDER;

		byteBuff = new byte[4];
		byteBuff[0] = (byte) ((delay_time >>> 24) & 0xFF);
		byteBuff[1] = (byte) ((delay_time >>> 16) & 0xFF);
		byteBuff[2] = (byte) ((delay_time >>>  8) & 0xFF);
		byteBuff[3] = (byte) ((delay_time >>>  0) & 0xFF);
		
		aResponse= sendCommand(NISPDOWN, byteBuff, 0);

		unloadNLMS = false;
	
		serviceProvider = savedProvider;		
		return;			
	}

	public void remoteDownServer() throws InstallException
	{
		remoteDownServer(0);
	}

	/**
	 * Sends the message as raw platform-charset bytes to NISP; an empty message throws, and the
	 * reply is ignored.
	 */
	public void remoteServerBroadcast(String msg) throws InstallException
	{
		if (isEmpty(msg))
			throw new InstallException("RemoteNLMProxy.remoteServerReboot:Must have a valid message to send.");
			
		String savedProvider = serviceProvider;		
		serviceProvider= NISPPROVIDER;				

		// NIBROADCAST shares its number with DELETE_ALL_NISP, but it goes to NISP rather than
		// NIAGENT, which gives it its meaning.
		sendCommand(NIBROADCAST, msg.getBytes(), 0);
		
		serviceProvider = savedProvider;		
		return;
	}

	// Sends a command to the current service provider. data may be null.
	public RemoteResponse sendCommand(int command, byte[] data, int responseSize)
	throws InstallException
	{
		// Uses the current value of serviceProvider, which is why callers switch that field around
		// the call.
		InstanceAttributes	iAttrs = getInstanceAttributes();
		return iSendCommand(command, data, responseSize, iAttrs, null);
	}
	
	private static RemoteResponse iSendCommand(int command, byte[] data, int responseSize, InstanceAttributes iAttrs, String provider)
	throws InstallException
	{
		// Send-level failures come back as a RemoteResponse with a status code in sysCode; only a
		// missing provider name throws. A failed remote send resets the NCP extension context and
		// is tried once more.
		RemoteResponse	sendResponse = null;

		// The override is written into the snapshot, so internal callers send to NIAGENT or NISP
		// without touching the instance field.
		if (provider != null)
			iAttrs.serviceProvider = provider;

		if (iAttrs.serviceProvider == null || iAttrs.serviceProvider.equals(""))
		   throw new InstallException("RemoteNLMProxy.sendCommand:A service provider must be specified in the constructor to use this command.");

		sendResponse = new RemoteResponse();
		
		byte[]	readBuffer = null;
		int		dataLen = 0;
		int		count = 0;
		int		dataPtr = 0;
	
		// Negative sizes and sizes above 65527 are refused, so the size after the header is added
		// never exceeds 65535.
		if ((responseSize > MAX_REPLY_LENGTH) || (responseSize < 0))
		{
			System.out.println("RemoteNLMProxy.sendCommand:Invalid parameter.");
			sendResponse.sysCode = INVALID_PARAMETER;	
			return sendResponse;
		}

		// The 8 extra bytes are the provider and system status words that lead every reply.
		responseSize += 8;

		NCPExtensionDirContext	ncpExtensionContext = null;

		// if we have a remote target then we need an ncpExtension Context.
		if (iAttrs.isLocal == false)
		{		
			// A remote target needs the agent context that connect or doSystemInit stored; without
			// it, INVALID_NCP_CONTEXT comes back without a send.
			ncpExtensionContext	= iAttrs.ncpExtensionContext;
			
			if (ncpExtensionContext == null)
			{
				System.out.println("RemoteNLMProxy.sendCommand:Could not get server NCP extension context.");
				sendResponse.sysCode = INVALID_NCP_CONTEXT;	
				return sendResponse;
			}
		}
		
		// ok, we are all set for a send so let's go.
		if (data != null)
			dataLen = data.length;
		
		// The name is encoded with the platform charset and its length goes in one byte.
		byte[] providerName = iAttrs.serviceProvider.getBytes();

		byte providerNameLength = (byte) providerName.length;
		
		// layout: provider name length, provider name, 4 byte command, data.
		byte[]	sendBuffer = new byte[1 + providerNameLength + 4 + dataLen];

		// Layout example for provider "NISP", command PING, no data: 9 bytes, 04 'N' 'I' 'S' 'P'
		// 00 00 00 02.
		sendBuffer[0]= providerNameLength;		
		
		// copy the service provider.
		dataPtr = 1;
		for(int i = 1; i <= providerNameLength; i++)
		{
			sendBuffer[dataPtr] = providerName[i - 1];
			dataPtr++;
		}

		// copy the command buffer.
		sendBuffer[dataPtr++] = (byte) ((command >>> 24) & 0xFF);
		// The command goes high byte first, the same order getReturnCode reads the status words
		// in.
		sendBuffer[dataPtr++] = (byte) ((command >>> 16) & 0xFF);
		sendBuffer[dataPtr++] = (byte) ((command >>>  8) & 0xFF);
		sendBuffer[dataPtr++] = (byte) ((command >>>  0) & 0xFF);

		if (dataLen != 0)
		{
			count = 0;
			// Payload bytes follow the command word unchanged.
			for(int i = dataPtr; i < (dataLen + dataPtr); i++)
			{
				sendBuffer[i] = data[count];
				count += 1;
			}
		}

		// finally do the send.
		readBuffer = null;

		if (iAttrs.isLocal == false)
		{	
			try
			{
				// responseSize now includes the 8 header bytes.
				readBuffer = ncpExtensionContext.send(sendBuffer, responseSize);
			}
			catch(Exception e)
			{
				// the send failed, so reset the NCP extension context.
				iAttrs.ncpExtensionContext = resetNJCL(iAttrs);

				if (iAttrs.ncpExtensionContext == null)
				{
					System.out.println("RemoteNLMProxy.sendCommand:Exception sending command: " + 
										e + " ResetNJCL returned null ncpExtension context.");
					Util.dumpException(e);

					sendResponse.sysCode= FAILED_NCP_CONTEXT_SEND;
					return sendResponse;
				}

				// try resending with the new context.
				ncpExtensionContext = iAttrs.ncpExtensionContext;

				try
				{
					// Second and last attempt with the context found after the reset; another
					// failure returns FAILED_NCP_CONTEXT_SEND.
					readBuffer = ncpExtensionContext.send(sendBuffer, responseSize);
				}
				// give up and pass the failure target.
				catch(Exception eee)
				{
					System.out.println("RemoteNLMProxy.sendCommand:Exception on retry of send command: " + eee);
					sendResponse.sysCode = FAILED_NCP_CONTEXT_SEND;
					return sendResponse;
				}
			}
		}
		else
			readBuffer = iAttrs.nativeNW.sendLocal(sendBuffer, responseSize);

		// OK, while we got no exceptions we may well have an invalid return buffer so be sure 
		// to put in some safety checks here so we don't GPF if the agent response is all messed up.
		if ((readBuffer == null) || (readBuffer.length < 8))
		{
			System.out.println("RemoteNLMProxy.sendCommand:Internal error. Internal response buffer error.");
			sendResponse.sysCode = INTERNAL_ERROR;
			return sendResponse;
		}

		// fill in the return code fields.
		sendResponse.sysCode = getReturnCode(SYSTEM, readBuffer);
		sendResponse.providerCode = getReturnCode(PROVIDER, readBuffer);

		// remove the 8 return buffer bytes.
		if (readBuffer.length > 8)
		{
			// Only the bytes after the header are returned; a reply of exactly 8 bytes gives a
			// null response.
			byte[] myReadBuffer = new byte[readBuffer.length - 8];

			count = 0;
			for(int i = 8; i < readBuffer.length; i++)
				myReadBuffer[count++] = readBuffer[i];
			
			sendResponse.response = myReadBuffer; 
		}
		else
			sendResponse.response = null;
		
		// A failed security check is only logged; callers see it as a nonzero sysCode.
		if (sendResponse.sysCode == SECURITY_CHECK_FAILED)
			System.out.println("RemoteNLMProxy.sendCommand:Security check failed.");
		
		return sendResponse;			
	}

	// private method to get return code information.
	private static int getReturnCode(int which, byte[] readBuffer)
	{
		// Reads a big-endian 32-bit word: the provider code at offset 0 or, for SYSTEM, the system
		// code at offset 4. A reply shorter than 8 bytes gives INTERNAL_ERROR.
		if ((readBuffer == null) || (readBuffer.length < 8))
			return INTERNAL_ERROR;

		// fill in the system code.
		int		startPtr = 0;
		int		returnVal = 0;
		
		// which = ppp_system or ppp_provider;
		if (which == SYSTEM)
			startPtr = 4;
		// Each mask removes the sign extension of a byte: byte 0x80 is -128, and -128 & 0xff gives
		// 128 in the low position.
		returnVal =  (readBuffer[0 + startPtr] << 24) & 0xff000000;		
		returnVal |= (readBuffer[1 + startPtr] << 16 & 0xff0000); 
		returnVal |= (readBuffer[2 + startPtr] << 8) & 0xff00;
		returnVal |= readBuffer[3 + startPtr] & 0xff;
	
		return returnVal;		
	}

	// private method to reset the NJCL. This should only be called when we see the send of 
	// command fail.
	private static NCPExtensionDirContext resetNJCL(InstanceAttributes iAttrs)
	{
		// Looks the server up again, logs the login state, and asks for a new agent context;
		// returns null when the server name is null or no context is found.
		NCPExtensionDirContext newCtx= null;

		Context	serverCtx = null;
		
		if (iAttrs.serverName != null)
		{
			serverCtx = initServerJNDIContext(iAttrs.serverName);
			if (serverCtx != null)
				System.out.println("RemoteNLMProxy.resetNJCL:Server " + iAttrs.serverName + " lookup ok.");
			else
				System.out.println("RemoteNLMProxy.resetNJCL:Server " + iAttrs.serverName + " lookup NOT ok.");
	
			// need to see where nsiAuthenticator is left. It may still think it's logged in
			// to the tree and so subsequent logins don't get done keeping the connection invalid.
			boolean authenticateStatus = false;
			// Only logged, so the login state shows up in the output when a connection keeps
			// failing.
			authenticateStatus = NSIAuthenticator.isAuthenticated(iAttrs.serverName);
			System.out.println("RemoteNLMProxy.resetNJCL:Server " + iAttrs.serverName + " login state: " + authenticateStatus);
				
			// A null server context makes getNIAgentContext look the server up itself and store it
			// in iAttrs.
			newCtx = getNIAgentContext(null, iAttrs.serverName, iAttrs);		
		}
		else		
			System.out.println("RemoteNLMProxy.resetNJCL:Server name was null.");			

	    return newCtx;
	}

	// private method to init the server jndi context.
	private static Context initServerJNDIContext(String server) 
	{
		// Returns the JNDI context for "Servers/<server>" from up to 6 lookups, 5 seconds apart,
		// or null when the initial context or every lookup fails.
		Context theContext = null;

		theContext = setToInitialContext();
		if (theContext == null)
		{
			System.out.println("RemoteNLMProxy.initServerJNDIContext:Could not get an initial context.");
			return null;
		}
			
		Context theObject = null;		

		// Six attempts with five 5-second pauses between them, so a server that never answers
		// costs about 25 seconds plus lookup time.
		for(int i = 0; i < 6; i++)
		{
			theObject = null;
			
			try
			{
 				try {
					String treeName;
					treeName = CpData.getData("RTREE");
					System.out.println("RemoteNLMProxy.initServerJNDIContext:tree name for dest is: " + treeName);
					// Diagnostic dump of the session for the stored tree, done only on the first
					// attempt and not on OS type 1; its failures are only printed.
					if ((treeName != null) && (!treeName.equals("")) && (i == 0)) {
						if (Util.getOStype() != 1) {
							System.out.println("RemoteNLMProxy.initServerJNDIContext:Getting session for tree " + treeName);
							Session session = NSIAuthenticator.getSessionForDomain(treeName);
							if (session != null)
							{
								System.out.println("***** Dumping session Hierarchy for domain: " + treeName);
								NSIAuthenticator.dumpSessionHierarchy(session, "");
								System.out.println("***** Done dumping session Hierarchy.");
							}
							else {
								System.out.println("RemoteNLMProxy.initServerJNDIContext:Could not get session for tree " + treeName);
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// A null result counts as a failed attempt, just like an exception.
				theObject= (Context) theContext.lookup("Servers/" + server);
				if (theObject != null)
				{
					if (i > 0)
						System.out.println("RemoteNLMProxy.initServerJNDIContext:Success getting server ctx, retry cnt: " + i);
						
					return theObject;
				}
			}
			catch(Exception e)
			{
				// no more retries otherwise, silently dump the failure if we still can't get it.
				if (i >= 5)
					Util.dumpException(e);
			}

			// No pause after the last attempt.
			if (i < 5)
	 			Util.delay(5000);
		}
			
		System.out.println("RemoteNLMProxy.initServerJNDIContext:Could not get a server context for Servers/" + server);
		return null;
	}
	
	
	// private method to init the NCP extension's jndi context.
	private static NCPExtensionDirContext  getNIAgentContext(Context serverCtx, String serverName, InstanceAttributes iAttrs)
	{
		return getNIAgentContext(serverCtx, serverName, iAttrs, true);
	}

	
	// private method to init the NCP extension's jndi context.
	private static NCPExtensionDirContext  getNIAgentContext(Context serverCtx, String serverName, InstanceAttributes iAttrs, boolean printMessages)
	{
		// Looks up "NCPExtensions/NIAGENT" under the server context up to 6 times. Between
		// attempts it waits 5 seconds and looks the server up again; before the fifth pause it
		// logs the tree session out and back in. Returns null when a server lookup fails or every
		// attempt does.
		NCPExtensionDirContext	agentCtx = null;
		Object					temporary = null;
		
		// The server context found here is stored in iAttrs, so later calls on the same snapshot
		// reuse it.
		if (serverCtx == null)
		{
			iAttrs.serverContext = initServerJNDIContext(serverName); 
			if (iAttrs.serverContext == null)
			{
				if (printMessages)
					System.out.println("RemoteNLMProxy.getNIAgentContext:Could not get server context for server " + serverName);
				return null;
			}
			serverCtx =  iAttrs.serverContext;
		}

		for(int i = 0; i < 6; i++)
		{
			agentCtx = null;
			
			try
			{
				// An object of the wrong type fails the cast below and is handled like a failed
				// lookup.
				temporary = serverCtx.lookup("NCPExtensions/NIAGENT");

				// try to convert it to a proper ctx.
				agentCtx= (NCPExtensionDirContext) temporary;

				if (agentCtx != null)
				{
					System.out.println("RemoteNLMProxy.getNIAgentContext:Success getting NCPExtension ctx, retry cnt: " + i);
					return agentCtx;
				}
			}
			catch(Exception e)
			{
				if (i >= 5)
					Util.dumpException(e);
			}

			// On the fifth try, log the tree session out and back in.
			if (i == 4)
			{
				try {
					String treeName;
					treeName = CpData.getData("RTREE");
					System.out.println("RemoteNLMProxy.getNIAgentContext:tree name for dest is: " + treeName);
					if ((treeName != null) && (!treeName.equals("")) && (Util.getOStype() != 1)) {
						System.out.println("RemoteNLMProxy.getNIAgentContext:Getting session for tree " + treeName);
						Session session = NSIAuthenticator.getSessionForDomain(treeName);
						if (session != null)
						{
							boolean returnVal;
							// Logging out first means the login below starts a fresh connection
							// rather than reusing the old one.
							returnVal = NSIAuthenticator.unAuthenticateSession(session);
							System.out.println("RemoteNLMPRoxy.getNIAgentContext:retVal from unauthenticate is: " + returnVal);
							// now check to see if we really did deauthenticate.
							boolean authenticateStatus;
							authenticateStatus = NSIAuthenticator.isAuthenticated(iAttrs.serverName);
							System.out.println("RemoteNLMProxy.getNIAgentContext:Server " + iAttrs.serverName + " login state: " + authenticateStatus);
							// log back in to the tree so the connection can be reinitialized.
							boolean loginToTreeStatus = false;
							// Credentials come from the stored CpData values, through loginToTree.
							loginToTreeStatus = loginToTree(treeName, serverName);
							System.out.println("RemoteNLMPRoxy.getNIAgentContext:retVal from loginToTree is: " + loginToTreeStatus);
						}
						else {
							System.out.println("RemoteNLMProxy.getNIAgentContext:Could not get session for tree " + treeName);
						}
				} else {
						System.out.println("RemoteNLMProxy.getNIAgentContext:Could not get tree name.");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Each retry refreshes the server context; if that fails, the whole lookup ends with
			// null at once.
			if (i < 5) 
			{
		 		Util.delay(5000);
		 		iAttrs.serverContext = initServerJNDIContext(serverName); 
		 		if (iAttrs.serverContext == null)
		 		{
					if (printMessages)
						System.out.println("RemoteNLMProxy.getNIAgentContext:(2)Could not get server context for server " + serverName);
					return null;
		 		}
		 		serverCtx = iAttrs.serverContext;
			}
	 	}

		if (printMessages)
			System.out.println("RemoteNLMProxy.getNIAgentContext:Could not get context for NIAgent NCP extension.");
		return null;
	}

	private static boolean loginToTree(String treeName, String server) {
		// Builds a login for the given tree and server from stored CpData values for domain type
		// and address, user, context and password, with only the user name and context editable.
		// Returns true when authenticate returns 0; exceptions are printed and give false.
		boolean returnCode = false;
		if (treeName == null || treeName.equals(""))
			return returnCode;

		String		sourceDescStr;
	
		sourceDescStr = myGetMessage("LoginPrompter.LoginToPath", server);
		AuthenticationSession auth = null;
		
		try {
			auth = new AuthenticationSession();
			auth.setLoginDescription(sourceDescStr);
			auth.setTreeName(treeName);
			System.out.println("RemoteNLMProxy.loginToTree:tree is: " + treeName);
			auth.setServerName(server);
			auth.setAllowEditServerName(false);
			auth.setDomainType(1);
			// The domain address type and address come from the values stored when the remote
			// destination was set up.
			auth.setDomainAddressType(CpData.getData("RDOMAINTYPE"));
			auth.setDomainAddress(CpData.getData("RIPADDRESS"));
			auth.setAllowEditTreeName(false);
			auth.setAllowEditUserName(true);
			auth.setAllowEditContext(true);
			auth.setAllowEditDomainType(false);
			auth.setUserName(CpData.getData("RUSER"));
			System.out.println("RemoteNLMProxy.loginToTree:user is: " + auth.getUserName());
			auth.setUserContext(CpData.getData("RCONTEXT"));
			System.out.println("RemoteNLMProxy.loginToTree:user context is: " + auth.getUserContext());
			String password;
			// The password is read as UTF8, and a missing value becomes an empty string rather
			// than null.
			password = CpData.getDataUTF8("RPWORD");
			if (password == null)
				password = "";
			auth.setPassword(password);
			int loginCode;
			loginCode = auth.authenticate();

			if (loginCode == 0)
				returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("RemoteNLMProxy.loginToTree:retcode is: " + returnCode);
		return returnCode;
	}

	private static Context setToInitialContext()
	{
		// Makes up to 6 attempts, 5 seconds apart, to build a JNDI InitialContext with the factory
		// named below, and returns null when all fail.
		Context retVal = null;
		
		Hashtable env = new Hashtable();

		// The factory class is given explicitly, so the lookup does not depend on system
		// properties.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.novell.service.nw.NetWareInitialContextFactory");

		// make several attempts to get the initial context.
		for(int i = 0; i < 6; i++)
		{
			retVal = null;
			
			try
			{
				retVal = new InitialContext(env);
				if (retVal != null)
				{
					if (i > 0)
						System.out.println("RemoteNLMProxy.setToInitialContext:Success getting initial ctx, retry cnt: " + i);
					return retVal;
				}							
			}
			catch(Exception e)
			{
				// no more retries otherwise, silently dump the failure if we still can't get it.
				if (i >= 5)
					Util.dumpException(e);
			}

			// As in initServerJNDIContext, the pause is skipped after the last attempt.
			if (i < 5)
				Util.delay(5000);
		}

		System.out.println("RemoteNLMProxy.setToInitialContext:Could not get Initial jndi context (3 retries).");
		return retVal;			
	}


	// private method to unload remote nlms through the NIAgent.
	private static boolean internalUnloadNLM(String nlmName, InstanceAttributes iAttrs)
	{
		// Sends the name as raw bytes to NIAGENT; true only for provider code NLM_UNLOADED with
		// system code 0, and a send exception gives false.
		RemoteResponse aResponse;
 		boolean retCode;
 		byte[]	sendData = null;
	
		// unload the nlm
		sendData = nlmName.getBytes();
		
		try
		{
			// pass NIAgent here.
			aResponse = iSendCommand(UNLOAD_NLM, sendData, 0, iAttrs, NIPROVIDER);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.internalUnloadNLM:Exception during send: " + e);
			return false;
		}
	
		retCode = false;

		// Any other provider code, such as NLM_NOT_UNLOADED, counts as failure.
		if ((aResponse.providerCode == NLM_UNLOADED) && (aResponse.sysCode == 0))
			retCode = true;
			
		return retCode;			
	}
			

	// private method to load remote nlms through the NIAgent.
	private static boolean internalLoadNLM(String nlmPath, InstanceAttributes iAttrs)
	{
		// Same as internalUnloadNLM with LOAD_NLM; the name may be a full server path or a bare
		// module name.
		RemoteResponse aResponse;
 		boolean retCode;
 		byte[]	sendData = null;
	
		// load the nlm
		sendData = nlmPath.getBytes();
		
		try
		{
			// pass NIAgent here.
			aResponse = iSendCommand(LOAD_NLM, sendData, 0, iAttrs, NIPROVIDER);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.internalLoadNLM:Exception during send: " + e);
			return false;
		}
	
		retCode = false;

		// Only NLM_LOADED with system code 0 counts as success.
		if ((aResponse.providerCode == NLM_LOADED) && (aResponse.sysCode == 0))
			retCode = true;
			
		return retCode;			
	}
			
	
	private static boolean ping(InstanceAttributes iAttrs)
	{
 		// NIAGENT answers a live ping with provider code PONG; any other code or a failed send
 		// gives false.
 		RemoteResponse	aResponse;
 		boolean			retCode;

 		// ping it
		try
		{
			// ping the ni agent only.
			aResponse= iSendCommand(PING, null, 0, iAttrs, NIPROVIDER);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.ping:Exception during send: " + e);
			return false;
		}

		retCode= false;

		// PONG shares the value 3 with NLM_LOADED, but each is read only in reply to its own
		// command.
		if (aResponse.providerCode == PONG)
			retCode= true;

 		return retCode;		
	}

	private static boolean removeAllNISP(InstanceAttributes iAttrs)
	{
 		// Asks NIAGENT to drop the NISP registrations it knows; internalConnect calls it before
 		// loading NISP and does not check the result.
 		RemoteResponse	aResponse;
 		boolean			retCode;

 		// rid all know NISPs
		try
		{
			// ask the ni agent.
			aResponse= iSendCommand(DELETE_ALL_NISP, null, 0, iAttrs, NIPROVIDER);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.removeAllNISP:Exception during send: " + e);
			return false;
		}

		retCode= false;

		// Both codes are logged so that a failed removal still shows in the output.
		System.out.println("RemoteNLMProxy.removeAllNISP: return codes: provider " + aResponse.providerCode + " sys" + aResponse.sysCode);

		if ((aResponse.providerCode == 0) && (aResponse.sysCode == 0))
			retCode= true;

 		return retCode;		
	}

	
	private static boolean pingNIsp(InstanceAttributes iAttrs)
	{
 		// Same ping as for the agent, addressed to NISP.
 		RemoteResponse	aResponse;
 		boolean			retCode;

 		// ping it
		try
		{
			// ping the service provider
			aResponse= iSendCommand(PING, null, 0, iAttrs, NISPPROVIDER);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.pingNIsp:Exception during send: " + e);
			return false;
		}

		retCode= false;

		if (aResponse.providerCode == PONG)
			retCode= true;

 		return retCode;		
	}
	
	
	// Get the IP address of the remote server.
	public String getIPAddress()
	{	
		// Sends through the instance's current provider rather than switching to NISP, and returns
		// the first 4 reply bytes as a dotted string, or null on any failure.
		String	retAddr = null;

		try
		{
			// 256 bytes of room, of which only the first 4 are read.
			RemoteResponse aResponse = sendCommand(GET_IP_ADDRESS, null, 256);
			
			if ((aResponse.sysCode != 0) ||
				(aResponse.providerCode != 0) ||
				(aResponse.response == null))
			{
				System.out.println("RemoteNLMProxy.getIPAddress:" + "sysCode = " + aResponse.sysCode +
					", provCode = " + aResponse.providerCode);
			}
			else
			{
				NISByteArrayInputStream is = new NISByteArrayInputStream(aResponse.response);
				if ((is != null) && (is.available() >= 4))
				{
					int		ipAddr[] = new int[4];

					// Masking with 0xff turns a byte read as -1 into 255, so each part prints in
					// the range 0 to 255.
					ipAddr[0] = is.getByte() & 0xff;
					ipAddr[1] = is.getByte() & 0xff;
					ipAddr[2] = is.getByte() & 0xff;
					ipAddr[3] = is.getByte() & 0xff;
					retAddr = new String(Integer.toString(ipAddr[0]) + "." + Integer.toString(ipAddr[1]) + "." + Integer.toString(ipAddr[2]) + "." + Integer.toString(ipAddr[3]));
					System.out.println("RemoteNLMProxy.getIPAddress:address = " + retAddr + " for server " + this.serverName);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return retAddr;		
	}

	
	// private method to get ping nisp2.
	private static boolean pingNIsp2(InstanceAttributes iAttrs)
	{
		// Same as pingNIsp, addressed to NISP2; doNisp2Init uses it to decide whether nisp2 needs
		// installing.
		RemoteResponse aResponse;
		boolean retStatus;
 		
		try
		{
			// ping nisp2.
			aResponse= iSendCommand(PING, null, 0, iAttrs, NISPPROVIDER2);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.pingNIsp2:Exception during send: " + e);
			return false;
		}

		retStatus = false;
		if (aResponse.providerCode == PONG)
			retStatus = true;

		return retStatus;				
	}


	// Call this to copy a single file between locations. Returns 0 on success, -1 on failure.
	private static int copyFile(String fileToCopy, FileLocation src, FileLocation dest)
	{
		// Reads the source file's attributes and date first, then copies with them. Missing
		// metadata is not an error; only an exception from the copy engine gives -1.
		InputStream					tempStream = null;
		StreamMetaData				tempMetaData = null;
		BitSet						whichAttributes = null;				
		Date						dateAndTime = null;
		CopyEngine 					copyEngine = null;
		
		copyEngine = new CopyEngine();
 		// lets try to get meta data.
 		try
 		{
		tempStream = src.getInputStream(fileToCopy);
 			if (tempStream != null)
 			{
			// The stream is opened only to confirm the file exists before asking for metadata, and
			// it is closed again before the copy.
			tempMetaData = src.getStreamMetaData(fileToCopy);
 				if (tempMetaData != null)
 				{
					// we have meta data so fill in variables.
					whichAttributes = tempMetaData.getStreamAttributes(); 
					dateAndTime = tempMetaData.getStreamDateAndTime();
 				}				

				// be nice to the receiving api's and close the stream.
				tempStream.close();
			}
		}
		catch(Exception e)
		{
			// didn't get anything but things still ok.
			System.out.println("We got an exception while trying to set metaData: " + e);
			try { if (tempStream != null) tempStream.close(); } catch (Exception ce) { }
		}	

		int retVal = 0;
		
 		// ok, now copy the file.
 		try
 		{    	
			// Destination name equals the source name; the metadata read above, which may be null,
			// goes to the engine with the file.
			copyEngine.copy(src, dest, fileToCopy, fileToCopy,
														9L,
														null, dateAndTime, whichAttributes, null);
 		}
 		catch(Exception e)
 		{
 			System.out.println("Exception while calling copyEngine.copy: " + e);
 			// no throw of exception here. set local error variable.
 			retVal= -1;
 		}

 		return retVal;
	}

	// Call this to copy the system files.
	private static boolean copySystemFiles(FileLocation agentSrc, FileLocation nispSrc, FileLocation dest)
	{
	 	// Copies in a fixed order and stops at the first failure, so a false result may leave some
	 	// files copied already.
	 	if (copyFile("niagent.nlm", agentSrc, dest) == -1) {
			System.out.println("RemoteNLMProxy.copySystemFiles:Unable to copy the file niagent.nlm.");
			return false;					
		}
		if (copyFile("nisp.nlm", nispSrc, dest) == -1) {
			System.out.println("RemoteNLMProxy.copySystemFiles:Unable to copy the file nisp.nlm.");
			return false;					
		}
		// cpdata.nlm comes from the same directory as nisp.nlm.
		if (copyFile("cpdata.nlm", nispSrc, dest) == -1) {
			System.out.println("RemoteNLMProxy.copySystemFiles:Unable to copy the file cpdata.nlm.");
			return false;					
		}
  		return true;					
	}
	
	// Call this to copy the user provider file.
	private static boolean copyUserFile(String userFileName, FileLocation userSrc, FileLocation dest)
	{
	 	// Wrapper that turns copyFile's -1 into false and logs the name.
	 	if (copyFile(userFileName, userSrc, dest) == -1)
		{
			System.out.println("RemoteNLMProxy.copySystemFiles:Unable to copy user file " + userFileName);
			return false;					
		}
  		return true;					
	}
	
	private static String getCurrentWorkingDirectory()
	{
		// Asks the native routines for the process's current directory; null is passed on to the
		// callers, which check it.
		String			current = null;
		NINativeRoutines theNativeNW = null;
	
		theNativeNW = new NINativeRoutines();
		current = theNativeNW.getCurrentDirectory();		
		return current;			
	}

	protected static String myGetMessage(String tag, String name)
	{
		// With a null name the message is fetched without arguments; otherwise the name fills its
		// single placeholder.
		PropertiesMsgFile	thePropMessages = new PropertiesMsgFile();
		String				retVal = null;
		
		if (name == null)
			retVal = thePropMessages.getMessage(tag);
		else
		{
			Object[] arguments = new Object[1];
			
			arguments[0] = name;
			retVal = thePropMessages.getMessage(tag, arguments);
		}
		
		return retVal;
	}

	// For debug only.
	public void log(String msgText)
	{
		// Goes through processLog, so a subclass that overrides that method redirects the output.
		processLog(msgText);	
	}
	
	protected void processLog(String errorText)
	{
		// Default behaviour writes to standard output.
		System.out.println(errorText);		
	}

	private void printSessionInfo(Context theContext)
	{
		// Prints every attribute of the session stored in the context environment under
		// "java.naming.session". Failures are logged and end the dump.
		Session	    theSession = null;

		try
		{
			// A missing entry gives null and the branch at the end logs that no session was found.
			theSession = (Session)theContext.getEnvironment().get("java.naming.session");			
		}
		catch(Exception e)
		{
			log("We got an exception trying to get the SESSION_OBJECT environment attribute.");
		}

		if (theSession != null)
		{
			// we have a session so lets start dumping.
			try
			{
				SessionAttrs	theAttribute = theSession.getAttributes();
				if (theAttribute != null)
				{
					SessionAttrEnumerator theEnumerator = null;
					
					theEnumerator = theAttribute.getAttributes();
					if (theEnumerator ==  null)					
						return;
						
					Object temp;
					while(theEnumerator.hasMoreElements())
					{
						temp = theEnumerator.nextElement();
						log("Session Attr: " + temp);
					}

				}
			}
			catch(SessionException e)
			{
				System.out.println("We got a session exception while trying to get NDS session attributes: " + e);					
			}
		}
		else
			log("Could not get a session from the invironment.");
	}

	// private method to strip off the file name portion of a file path.
	private static String stripOffFileName(String filePath)
	{
		// Keeps the part before the last backslash or, when there is none, the last slash.
		// "C:\bin\niagent.nlm" gives "C:\bin". Null is returned for null or empty input, for no
		// separator, and for a separator at index 0, so "/niagent.nlm" gives null.
		String retVal = null;
		int		filePtr = 0;
		
		if ((filePath == null) || (filePath.equals("")))
			return retVal;

		// get the filePtr.
		filePtr = filePath.lastIndexOf("\\");
		// The backslash wins whenever one is present, even if a slash comes after it.
		if (filePtr == -1)
			filePtr = filePath.lastIndexOf("/");

		// Index 0 would leave an empty directory, so it is treated like no separator at all.
		if (filePtr <= 0)
			return retVal;

		return filePath.substring(0, filePtr);
	}
	
	private boolean isEmpty(String value)
	{
		// Null and "" are treated alike; whitespace-only strings count as non-empty.
		if (value == null)
			return true;
		if (value.equals(""))
			return true;

		return false;
	}
		
	/**
	 * A provider queued on a server. isDone marks it as already handed out by MODULES, and iAttrs
	 * holds the connection state saved for it in pList.
	 */
	class ProxyRecord {
		String serverName = null;
		String providerNlmName = null;
		boolean isDone = false;
		InstanceAttributes	iAttrs = null;
	}
	
	private static int incrementInstCount() {
		// A negative count is clamped to 0 before the increment, so the first caller always sees
		// 1.
		if (instanceCount < 0)
			instanceCount = 0;
		instanceCount++;
		return instanceCount;
	}

	private static int decrementInstCount() {
		// Clamps at 0, so disconnecting more often than connecting never drives the count
		// negative.
		instanceCount--;
		if (instanceCount < 0)
			instanceCount = 0;
		return instanceCount;
	}

	private static void addRecord(ProxyRecord rec) 
	{
		// A duplicate is not added again; alreadyInList instead marks the existing record as
		// pending.
		if (alreadyInList(rec) == true)
			return;
			
		pRecord.addElement(rec);
	}

	private static void addProviderToList(ProxyRecord rec) 
	{
		// Ignores null and pairs already present, compared on server and name ignoring case.
		if (rec == null)
			return;
			
		if (providerAlreadyInList(rec) == true)
			return;
			
		pList.addElement(rec);
	}

	private static boolean providerAlreadyInList(ProxyRecord rec) {
		// Records without a server or name are never counted as duplicates, so they can be added
		// any number of times.
		if (rec == null || rec.serverName == null || rec.providerNlmName == null)
			return false;
	
		int size = pList.size();

		if (size <= 0)
			return false;
		
		ProxyRecord aRecord= null;
		
		for(int i = 0; i < size; i++)
		{
			aRecord =(ProxyRecord) pList.elementAt(i);
			if ((aRecord.serverName != null) && (aRecord.providerNlmName != null))
			{
				if (rec.serverName.equalsIgnoreCase(aRecord.serverName) &&
					rec.providerNlmName.equalsIgnoreCase(aRecord.providerNlmName)) {
					return true;
				}
			}
		}
		return false;
	}

	// ADD records the provider of rec for later unloading. MODULES returns the providers
	// recorded for the given server that have not been returned yet.
	private static String[] processProxyRecord(int action, ProxyRecord rec, String server)
	{
		// ADD normalises the name and queues it; MODULES returns the pending names for one server,
		// marking each as done. Example: with pending A.NLM for S1, pending B.NLM for S2 and a
		// done C.NLM for S1, MODULES for S1 returns [A.NLM] and marks it done. Empty results come
		// back as null.
		ProxyRecord aRecord= null;

		switch(action) {
		case ADD:
			// be sure to turn the new providernlmname into an nlm file name and not nisp.
			rec.providerNlmName = rec.providerNlmName.toUpperCase(); 
			// "nisp2" becomes "NISP2.NLM", the same form the constructor produces.
			if (rec.providerNlmName.endsWith(".NLM") == false)
				rec.providerNlmName += ".NLM";

			// make sure this isn't a nisp!
			if ((rec.providerNlmName.equalsIgnoreCase("nisp.nlm") == false) && 
				(rec.providerNlmName.equalsIgnoreCase("niagent.nlm") == false))
				addRecord(rec);
			break;
		// The array is sized for all records and then trimmed to the number that matched.
		case MODULES:
			int	size = pRecord.size();

			if (size <= 0)
				return null;

			String[] mods = new String[size];
			int count = 0;
		
			for(int i = 0; i < size; i++)
			{
				aRecord =(ProxyRecord) pRecord.elementAt(i);
				if ((aRecord != null) && (aRecord.isDone == false) 
					&& (aRecord.serverName != null) &&
					(aRecord.serverName.equalsIgnoreCase(server) == true)) {
					// Marking here keeps a second last-instance disconnect from unloading the same
					// module twice.
					aRecord.isDone = true;
					mods[count] = aRecord.providerNlmName;
					count++;
				}
			}
			if (count < 1)
				return null;

			// Copies only the filled slots, so callers never see null entries.
			String[] realMods = new String[count];
			
			for (int i = 0; i < count; i++) {
				realMods[i] = mods[i];
			}

			return realMods;
		}
		
		return null;
	}
	
	private static boolean alreadyInList(ProxyRecord rec) 
	{
		// Looks for an equal server and name, ignoring case; a match is marked pending again and
		// reported as present.
		if (rec == null || rec.serverName == null || rec.providerNlmName == null)
			return false;

		// see if the given server and nlm are already in the list.
		int size = pRecord.size();

		if (size <= 0)
			return false;
		
		ProxyRecord aRecord= null;
		
		for(int i = 0; i < size; i++)
		{
			aRecord =(ProxyRecord) pRecord.elementAt(i);
			if ((aRecord.serverName != null) && (aRecord.providerNlmName != null))
			{
				if (rec.serverName.equalsIgnoreCase(aRecord.serverName) &&
					rec.providerNlmName.equalsIgnoreCase(aRecord.providerNlmName)) {
					// Resetting isDone lets a provider queued again be unloaded by the next last
					// disconnect.
					aRecord.isDone = false;
					return true;
				}
			}
		}
		return false;
	}


//
// Registry support
//

public RemoteResponse doRegistryCommand(byte[] dataBuf, int sendBack)
{
		// Sends the caller's buffer unchanged to NISP and returns the raw reply; null means the
		// send threw, and the status codes are left to the caller.
		RemoteResponse 	aResponse = null;
		String 			savedProvider = serviceProvider;
		
		serviceProvider = NISPPROVIDER;

		try
		{
			aResponse= sendCommand(REGISTRY_CMD, dataBuf, sendBack);
		}
		catch(Exception e)
		{
			System.out.println("RemoteNLMProxy.doRegistryCommand: Exception during send: " + e);
		}

		serviceProvider = savedProvider;
		return aResponse;
}

public int[] getSysSize() throws InstallException
{
		int retDiff[] = new int[2];
		// Room for 12 bytes of reply, of which the first two ints are read.
		int		sendBackSize = 12;
   		
		RemoteResponse aResponse = sendCommand(GET_SYS_SIZE, null, sendBackSize);
		System.out.println("getSysSize providerCode= " + aResponse.providerCode);
		// Uses the instance's current provider; a reply without data or a nonzero provider code
		// throws with the provider code in the message.
		if ((aResponse.response != null) && (aResponse.providerCode == 0))
		{
			try {
				NISByteArrayInputStream	is = new NISByteArrayInputStream(aResponse.response);
				retDiff[0] = is.getInt();
				retDiff[1] = is.getInt();
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				aioobe.printStackTrace();
				throw new InstallException("Error out of bounds: " + aioobe);
			}
		} else {
			throw new InstallException("No data returned: " + aResponse.providerCode);
		}
		return retDiff;			
}

	public byte[] convertStringsToStream(String[] toConvert) throws InstallException {
		// A null encoding makes the stream use its no-argument constructor.
		return convertStringsToStream(toConvert, null);
	}

	public byte[] convertStringsToStream(String[] toConvert, String encoding) throws InstallException {
	NISByteArrayOutputStream stream = null;
	try {
		// An unknown encoding surfaces here as UnsupportedEncodingException and is rethrown as
		// InstallException.
		if (encoding == null) 
			stream = new NISByteArrayOutputStream();
		else
			stream = new NISByteArrayOutputStream(encoding);
		// This InstallException is not one of the caught types, so it goes straight to the caller.
		if (toConvert == null)
			throw new InstallException("Error input parameter missing");
		for (int iCnt=0; iCnt < toConvert.length; iCnt++) {
			stream.putString(toConvert[iCnt]);
		}
	} catch (UnsupportedEncodingException uee) {
		uee.printStackTrace();
		throw new InstallException("Error output encoding: " + uee);
	} catch (ArrayIndexOutOfBoundsException aioobe) {
		aioobe.printStackTrace();
		throw new InstallException("Error out of bounds: " + aioobe);
	}
	return stream.toByteArray();
	}
}
