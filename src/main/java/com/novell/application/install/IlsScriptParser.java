/*
 * Runs a line-oriented install script against a NetWare destination. The constructor resolves the
 * destination, sets up the remote helpers and loads the script's non-blank, non-comment lines into
 * cmdBuffer; parse then walks those lines in order. Each line is split into a verb and
 * comma-separated tokens, processLine dispatches it to an execute method, and the returned code
 * decides whether the walk continues, stops with an error or ends early. Jumps, skipped blocks and
 * spliced include files all work through ParseData.skipCount, a relative offset that parse applies
 * to its loop index before the next line. Script variables live in a static table that ToolKit
 * environment values fill, commands change through setVarValue, and %{NAME} and $NAME read back
 * through getVarValue.
 */
package com.novell.application.install;

import com.novell.application.install.netware.NInPDB;
import com.novell.application.install.util.ConfigFile;
import com.novell.application.install.util.ConfigFileEditor;
import com.novell.application.install.util.CopyEngine;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.InstallLog;
import com.novell.application.install.util.MessageBox;
import com.novell.application.install.util.NetWareDos;
import com.novell.application.install.util.NetWareDosConfigFile;
import com.novell.application.install.util.PropertiesMsgFile;
import com.novell.application.install.util.RemoteNLMProxy;
import com.novell.application.install.util.RetryPrompter;
import com.novell.application.install.util.ToolKit;
import com.novell.application.install.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Instance fields hold one script run. varHash, the NLM header buffer and errorMode are static, so
 * they carry over between parser instances in the same JVM.
 */
public class IlsScriptParser
{
	// Public Member Variables
	public static final int SUCCESS = 0;
	public static final int ERROR = -1;
	/**
	 * Byte position, within the first maxlen bytes of an NLM, where getDescription starts reading
	 * the zero-terminated description text.
	 */
	public static final int NLM_DESCRIPTION_OFFSET = 131;

	// Private Member Variables
	private static final int UNKNOWN = -1;
	/**
	 * Verb codes produced by getVerb and switched on in processLine. Codes from 81 up belong to
	 * '@' directives, which steer skipping, include files and message files rather than doing
	 * install work.
	 */
	private static final int COPY_FILE = 1;
	private static final int LABEL = 2;
	private static final int ERASE_FILE = 3;
	private static final int APPEND_FILE = 4;
	private static final int VALUE_SET = 5;
	private static final int VALUE_ADD = 6;
	private static final int SET_DIR = 7;
	private static final int SET_VAR = 8;
	private static final int GET_PATH = 9;
	private static final int NLM_EXEC = 10;
	private static final int COMMAND = 11;
	private static final int CONSOLE = 12;
	private static final int OPEN_REGISTRY = 13;
	private static final int CLOSE_REGISTRY = 14;
	private static final int READ_VAR_FILE = 15;
	private static final int DISPLAY = 16;
	private static final int PI_EDIT_NCF_KEYSTRINGS = 17;
	private static final int PI_EDIT_NCF = 18;
	private static final int ESTABLISH_REMOTE_CONNECTION = 19;
	private static final int CHECK_FILE = 20;
	private static final int GOTO = 21;
	private static final int GOTO_IF_EQUAL = 22;
	private static final int GOTO_IF_LESS = 23;
	private static final int GOTO_IF_NOT_EQUAL = 24;
	private static final int GOTO_IF_LS_EQUAL = 25;
	private static final int GOTO_IF_GREATER = 26;
	private static final int GOTO_IF_GREATER_EQUAL = 27;
	private static final int SGOTO_IF_EQUAL = 28;
	private static final int SGOTO_IF_NOT_EQUAL = 29;
	private static final int SGOTO_IF_GREATER = 30;
	private static final int SGOTO_IF_LESS = 31;
	private static final int SGOTO_IF_GREATER_EQUAL = 32;
	private static final int SGOTO_IF_LS_EQUAL = 33;
	private static final int FILE_VERSION = 34;
	private static final int IS_SUBSTRING = 35;
	private static final int ACTIVATE = 36;
	private static final int QUIT = 37;
	private static final int EDITNCF_ADDLINE = 38;
	private static final int APPEND_TO_NCF = 39;
	private static final int PRODUCT_RECORD = 40;
	private static final int READ_PRODUCT_RECORD = 41;
	private static final int DELAY = 42;
	private static final int DEBUG = 43;
	private static final int _FILE_SET = 81;
	private static final int _END_FILE_SET = 82;
	private static final int _VERSION = 83;
	private static final int _SYNTAX_VERSION = 84;
	private static final int _BINARY_TYPE = 85;
	private static final int _INCLUDE_FILE = 86;
	private static final int _END_INCLUDE_FILE = 87;
	private static final int _CD_NAME = 88;
	private static final int _START_INSTALL_COMMAND = 89;
	private static final int _END_INSTALL_COMMAND = 90;
	private static final int _START_MESSAGE_FILE = 91;
	private static final int _END_MESSAGE_FILE = 92;
	private Vector cmdBuffer = new Vector(10, 5);
	/**
	 * Variable table keyed by upper-case name. It is static, so values set by one parser instance
	 * are still visible to later instances.
	 */
	private static Hashtable varHash = new Hashtable(100);
	/**
	 * buffer is static and one byte longer than maxlen; getNlmFileVersionAndDescription fills it
	 * with the header bytes it examines.
	 */
	private static int maxlen = 325;	// What we read in of an NLM to get description and version
	private static byte[] buffer = new byte[maxlen + 1];
	/**
	 * Static: once copyFiles sets this after a failed speed copy, no later copy in any instance
	 * tries speed copy again.
	 */
	private static boolean errorMode = false;	// Turned on when speed copy fails
	/**
	 * FIFO of NCF lines queued by EditNCF_AddLine and drained by AppendToNCF.
	 */
	private Vector ncfAddLines = new Vector();
	/**
	 * FIFO of search keys queued by PI_EDITNCF_KEYSTRINGS and drained by PI_EDITNCF.
	 */
	private Vector pIkeyStrings = new Vector();
	/**
	 * Raw text of the line being executed, kept so syntaxError, getVarValue and parse can quote it
	 * in messages.
	 */
	private String commandLine = null;
	private boolean log = true;
	/**
	 * When true, most handlers still check their tokens but skip file, server and delay work.
	 */
	private boolean compileMode = false;
	private FileLocation srcFileLocation = null;
	private FileLocation dstFileLocation = null;
	/**
	 * Replaced in the constructor by the validated destination's separator; deleteFile uses it
	 * only for status text.
	 */
	private char dstPathSeparator = '\\';
	private NetWareDos netWareDos = null;
	private RemoteNLMProxy rProxy = null;
	private String remoteDestinationServer = null;
	private boolean destIsRemote = false;
	private RetryPrompter retryPrompter = null;
	private Vector parentScriptFileNames = new Vector();
	private String scriptFileName = null;     // The current script file name
	private InstallStatus statusBar = null;
	private PropertiesMsgFile mf = null;
	private InstallLog logFile = null;
	/**
	 * Taken from the constructor's allowSpeedCopy argument and handed to Util.evaluateSpeedCopy in
	 * copyFiles.
	 */
	private boolean useSpeedCopy = true;
	
	/**
	* <code>ParseData</code> class
	*/
	class ParseData
	{
		/**
		 * Per-line state, reused by parse for every line. fileLineNum is the line's index in
		 * cmdBuffer.
		 */
		int fileLineNum = 0;
		int verb = UNKNOWN;
		String sVerb = null;
		int numTokens = 0;
		String[] tokens = null;
		/**
		 * Relative jump that parse adds to its index before the next line runs. 0 moves to the
		 * next line, n skips n lines, and a negative value jumps back.
		 */
		int skipCount = 0;
		/**
		 * Status set by insertFileInVector and insertVariablesAndValues: 0 when the file was read,
		 * -1 when it could not be.
		 */
		int retCode = 0;
		/**
		 * Set only by QUIT outside compile mode; parse then stops and returns SUCCESS.
		 */
		boolean quitFlg = false;
		String errorMsg = null;
	}

	/**
	 * Clears every field, skipCount included, so parse must read the previous line's skipCount
	 * before it calls this.
	 */
	private void resetParseData(ParseData pd)
	{
		pd.fileLineNum = 0;
		pd.verb = UNKNOWN;
		pd.sVerb = null;
		pd.numTokens = 0;
		pd.tokens = null;
		pd.skipCount = 0;
		pd.retCode = 0;
		pd.quitFlg = false;
		pd.errorMsg = null;
	}

	
	/**
	* <code>parse</code> sequentially examines each line in the vector, and parses
	* out the commands and it's parameter tokens. Each command is then executed.
 	*/
	public int parse()
	{
		// Walks cmdBuffer from the top, executing each line. It returns the last command's code,
		// with QUIT and a code of 3 both mapped to SUCCESS.
		int i = 0;
		int retCode = SUCCESS;
		ParseData pD = new ParseData();

		pD.skipCount = 0;
		// The bound is re-read on every pass because an @IncludeFile can swap in a longer
		// cmdBuffer.
		for (i = 0; i < cmdBuffer.size(); i++)
		{
			// If commands are being skipped, adjust the loop index.
			if (pD.skipCount != 0)
			{
				// Example: a GOTO at index 10 whose LABEL is at index 4 leaves skipCount -6. i is
				// already 11 after the increment, so execution resumes at index 5, just after the
				// label.
				i = i + pD.skipCount;
				if (i < 0)
				{
					i = 0;
				}
				// An overshoot is clamped to the last index, so a jump past the end runs the final
				// line.
				if (i >= cmdBuffer.size())
				{
					i = cmdBuffer.size() - 1;
				}
			}
			// Reset the structure data
			resetParseData(pD);
			// Get the next line in the vector
			commandLine = (String) cmdBuffer.elementAt(i);
			if (commandLine != null)
			{
				// Parse out commands and parameters
				pD.fileLineNum = i;
				// Fills pD's verb, sVerb, tokens and numTokens. A comment-only line leaves the
				// verb UNKNOWN, which processLine ignores.
				getCommandElements(commandLine, pD);

				// Now carry out the command
				retCode = processLine(pD);
				// QUIT takes precedence over whatever code the line returned.
				if (pD.quitFlg)
				{
					retCode = SUCCESS;
					break;
				}
				if (retCode == SUCCESS)
				{
					continue;
				}
				else if (retCode == 1)
				{
					// An error occurred
					break;
				}
				else if (retCode == 3)
				{
					// A result of 3 ends the run as a success after logging the cancelled message
					// for the current script file.
					retCode = SUCCESS;
					processLog(myGetMessage("FileGroup.ProcessCancelled", scriptFileName), 1);
					break;
				}
			}
		}
		// Codes other than 0, 1 and 3 do not stop the loop. A nonzero code from the last command
		// run is returned and prints the end-of-process message with that line.
		if (retCode != SUCCESS)
		{
			System.out.println(myGetMessage("FileGroup.ScriptEndProcess", scriptFileName, "" + commandLine));
		}

		return retCode;
	}

	/**
	 * Splits one line: text after the first ';' is dropped, the verb is the text before the first
	 * space, and the rest is split on commas, with each piece passed through processToken.
	 * Example: "CopyFile 0, 0, $NAME" gives verb COPY_FILE and the tokens "0", "0" and NAME's
	 * value.
	 */
	private void getCommandElements(String line, ParseData pD)
	{
		int len, ret, i, items;
		StringTokenizer toks = null;
		String remainder = null;

		ret = line.indexOf(";");
		if (ret != -1)
		{
			// Remove the comment portion of the line
			line = line.substring(0, ret);
			if (line != null)
			{
				line = line.trim();
			}
			if (isEmpty(line))
			{
				return;
			}
		}
		// Lines were trimmed when loaded, so the first space ends the verb.
		ret = line.indexOf(" ");
		pD.tokens = null;
		if (ret == -1)
		{
			// There are no other elements on this line
			pD.verb = getVerb(line);
			if (pD.verb == UNKNOWN)
			{
				// Unknown verbs are only reported on the console; they stay UNKNOWN and
				// processLine runs nothing for them.
				System.out.println("UVL: " + line);
			}
			pD.sVerb = line;
			pD.numTokens = 0;
		}
		else
		{
			pD.verb = getVerb(line.substring(0, ret));
			if (pD.verb == UNKNOWN)
			{
				System.out.println("UVL: " + line);
			}
			pD.sVerb = line.substring(0, ret);
			remainder = line.substring(ret);
			if (remainder != null)
			{
				remainder = remainder.trim();
			}
			// StringTokenizer drops empty pieces, so "a,,b" yields two tokens and later positions
			// shift left. Commas inside quotes still split.
			toks = new StringTokenizer(remainder, ",");
			items = toks.countTokens();
			if (items >= 1)
			{
				pD.tokens = new String[items];	
				pD.numTokens = items;
				for (i = 0; i < items; i++)
				{
					pD.tokens[i] = processToken(toks.nextToken(), true);
				}
			}
			else
			{
				// Reached only when the remainder holds nothing but commas; the whole remainder
				// becomes one token.
				pD.tokens = new String[1];	
				pD.tokens[0] = processToken(remainder, true);	
				pD.numTokens = 1; 
			}
		}
	}

	/**
	 * Trims a token. A leading $ followed by a name is replaced by that variable's value, or by
	 * the bare name when getVarValue returns null. Otherwise one leading and one trailing quote of
	 * either kind are removed, so 'abc" also becomes abc.
	 */
	private String processToken(String line, boolean replaceVars)
	{
		String tmpLine = null;
		String strippedString = null;
		int i = 0;
		int j = 0;

		if (line == null)
		{
			return ("");
		}
		tmpLine = line.trim();
		if (tmpLine.equals(""))
		{
			return ("");
		}
		if (replaceVars == true && tmpLine.startsWith("$"))
		{
			if (tmpLine.length() > 1)
			{
				strippedString = tmpLine.substring(1);
				// getVarValue shows an error box for an undefined name before the bare name is
				// returned here.
				tmpLine = getVarValue(strippedString);
				if (tmpLine == null)
				{
					return (strippedString);
				}
				return (tmpLine);
			}
		}
		// Substituted values never reach this step, so any quotes they contain are kept.
		if (tmpLine.startsWith("'") || tmpLine.startsWith("\""))
		{
			tmpLine = tmpLine.substring(1);
		}
		if (tmpLine.endsWith("'") || tmpLine.endsWith("\""))
		{
			tmpLine = tmpLine.substring(0, tmpLine.length() - 1);
		}

		return (tmpLine);
	}

	/**
	 * Maps a verb to its code by case-insensitive exact comparison. Null, blank or unmatched text
	 * gives UNKNOWN. Names starting with '@' are block and file directives.
	 */
	private int getVerb(String verb)
	{
		String vb = null;

		if (isEmpty(verb))
		{
			return (UNKNOWN);
		}
		vb = verb.toUpperCase();
		if (vb.equals("COPYFILE"))
		{
			return (COPY_FILE);
		}
		if (vb.equals("ERASEFILE"))
		{
			return (ERASE_FILE);
		}
		if (vb.equals("CHECKFILE"))
		{
			return (CHECK_FILE);
		}
		if (vb.equals("APPENDFILE"))
		{
			return (APPEND_FILE);
		}
		if (vb.equals("GETPATH"))
		{
			return (GET_PATH);
		}
		if (vb.equals("LABEL"))
		{
			return (LABEL);
		}
		if (vb.equals("DISPLAY"))
		{
			return (DISPLAY);
		}
		if (vb.equals("SETVAR"))
		{
			return (SET_VAR);
		}
		if (vb.equals("DEBUG"))
		{
			return (DEBUG);
		}
		if (vb.equals("VALUESET"))
		{
			return (VALUE_SET);
		}
		if (vb.equals("VALUEADD"))
		{
			return (VALUE_ADD);
		}
		if (vb.equals("COMMAND"))
		{
			return (COMMAND);
		}
		if (vb.equals("CONSOLE"))
		{
			return (CONSOLE);
		}
		if (vb.equals("OPENREGISTRY"))
		{
			return (OPEN_REGISTRY);
		}
		if (vb.equals("CLOSEREGISTRY"))
		{
			return (CLOSE_REGISTRY);
		}
		if (vb.equals("GOTO"))
		{
			return (GOTO);
		}
		if (vb.equals("GOTOIFEQUAL"))
		{
			return (GOTO_IF_EQUAL);
		}
		if (vb.equals("GOTOIFNEQUAL"))
		{
			return (GOTO_IF_NOT_EQUAL);
		}
		if (vb.equals("GOTOIFGREATER"))
		{
			return (GOTO_IF_GREATER);
		}
		if (vb.equals("GOTOIFLESS"))
		{
			return (GOTO_IF_LESS);
		}
		if (vb.equals("GOTOIFGREATEREQUAL"))
		{
			return (GOTO_IF_GREATER_EQUAL);
		}
		if (vb.equals("GOTOIFLSEQUAL"))
		{
			return (GOTO_IF_LS_EQUAL);
		}
		if (vb.equals("SGOTOIFEQUAL"))
		{
			return (SGOTO_IF_EQUAL);
		}
		if (vb.equals("SGOTOIFNEQUAL"))
		{
			return (SGOTO_IF_NOT_EQUAL);
		}
		if (vb.equals("SGOTOIFGREATER"))
		{
			return (SGOTO_IF_GREATER);
		}
		if (vb.equals("SGOTOIFLESS"))
		{
			return (SGOTO_IF_LESS);
		}
		if (vb.equals("SGOTOIFGREQUAL"))
		{
			return (SGOTO_IF_GREATER_EQUAL);
		}
		if (vb.equals("SGOTOIFLSEQUAL"))
		{
			return (SGOTO_IF_LS_EQUAL);
		}
		if (vb.equals("NLMEXEC"))
		{
			return (NLM_EXEC);
		}
		if (vb.equals("PI_EDITNCF_KEYSTRINGS"))
		{
			return (PI_EDIT_NCF_KEYSTRINGS);
		}
		if (vb.equals("PI_EDITNCF"))
		{
			return (PI_EDIT_NCF);
		}
		if (vb.equals("READ_VAR_FILE"))
		{
			return (READ_VAR_FILE);
		}
		if (vb.equals("SETDIR"))
		{
			return (SET_DIR);
		}
		if (vb.equals("FILEVERSION"))
		{
			return (FILE_VERSION);
		}
		if (vb.equals("IS_SUBSTRING"))
		{
			return (IS_SUBSTRING);
		}
		if (vb.equals("ACTIVATE"))
		{
			return (ACTIVATE);
		}
		if (vb.equals("QUIT"))
		{
			return (QUIT);
		}
		if (vb.equals("EDITNCF_ADDLINE"))
		{
			return (EDITNCF_ADDLINE);
		}
		if (vb.equals("APPENDTONCF"))
		{
			return (APPEND_TO_NCF);
		}
		if (vb.equals("PRODUCTRECORD"))
		{
			return (PRODUCT_RECORD);
		}
		if (vb.equals("READPRODUCTRECORD"))
		{
			return (READ_PRODUCT_RECORD);
		}
		if (vb.equals("DELAY"))
		{
			return (DELAY);
		}
		if (vb.equals("@VERSION"))
		{
			return (_VERSION);
		}
		if (vb.equals("@SYNTAXVERSION"))
		{
			return (_SYNTAX_VERSION);
		}
		if (vb.equals("@BINARYTYPE"))
		{
			return (_BINARY_TYPE);
		}
		if (vb.equals("@CDNAME"))
		{
			return (_CD_NAME);
		}
		if (vb.equals("@FILESET"))
		{
			return (_FILE_SET);
		}
		if (vb.equals("@ENDFILESET"))
		{
			return (_END_FILE_SET);
		}
		if (vb.equals("@INCLUDEFILE"))
		{
			return (_INCLUDE_FILE);
		}
		if (vb.equals("@ENDINCLUDEFILE"))
		{
			return (_END_INCLUDE_FILE);
		}
		if (vb.equals("@STARTINSTALLCOMMAND"))
		{
			return (_START_INSTALL_COMMAND);
		}
		if (vb.equals("@ENDINSTALLCOMMAND"))
		{
			return (_END_INSTALL_COMMAND);
		}
		if (vb.equals("@MESSAGEFILE"))
		{
			return (_START_MESSAGE_FILE);
		}
		if (vb.equals("@ENDMESSAGEFILE"))
		{
			return (_END_MESSAGE_FILE);
		}

		return (UNKNOWN);
	}	

	/**
	 * <code>processLine</code> contains the massive switch statement. Based
	 * on the verb token, execute the verb's code.
	 * @param pD the parse data
	 * @return 0 on success, 1 on error
	 */
	private int processLine(ParseData pD)
	{
		int retVal = SUCCESS;
		String line = null;

		// Each case either delegates to a handler whose result becomes retVal, or only prints;
		// LABEL, COMMAND, CONSOLE's registry neighbours, DISPLAY and ACTIVATE do nothing beyond
		// the print.
		if (pD == null || cmdBuffer == null)
		{
			displayErrorBox(myGetMessage("FileGroup.InvalidParameterProcessLine", scriptFileName));
			return (1);
		}

		switch (pD.verb)
		{
		case COPY_FILE:
			System.out.println("Executing 'CopyFile' command.");
			retVal = executeCopyFileCommand(pD);
			break;
		case LABEL:
			System.out.println("Executing 'Label' command.");
			break;
		case ERASE_FILE:
			retVal = executeEraseCommand(pD);
			break;
		case APPEND_FILE:
			System.out.println("Executing 'AppendFile' command.");
			// The handler's result is not assigned, so its errors do not stop the script. The same
			// holds for FileVersion, EditNCF_AddLine and AppendToNCF below.
			executeAppendFileCommand(pD);
			break;
		// SETVAR is handled exactly like VALUESET.
		case SET_VAR:
		case VALUE_SET:
			System.out.println("Executing 'ValueSet' command.");
			retVal = executeValueSetCommand(pD);
			break;
		case VALUE_ADD:
			System.out.println("Executing 'ValueAdd' command.");
			retVal = executeValueAddCommand(pD);
			break;
		case SET_DIR:
			System.out.println("Executing 'SetDir' command.");
			retVal = executeSetDirCommand(pD);
			break;
		case GET_PATH:
			System.out.println("Executing 'GetPath' command.");
			retVal = executeGetPathCommand(pD);
			break;
		case NLM_EXEC:
			System.out.println("Executing 'NlmExec' command.");
			retVal = executeNLMExecCommand(pD);
			break;
		case COMMAND:
			System.out.println("Executing 'Command' command.");
			break;
		case CONSOLE:
			System.out.println("Executing 'Console' command.");
			retVal = executeConsoleCommand(pD);
			break;
		case OPEN_REGISTRY:
			System.out.println("Executing 'OpenRegistry' command.");
			break;
		case CLOSE_REGISTRY:
			System.out.println("Executing 'CloseRegistry' command.");
			break;
		case READ_VAR_FILE:
			System.out.println("Executing 'Read_Var_File' command.");
			retVal = executeReadVarFileCommand(pD);
			break;
		case DISPLAY:
			System.out.println("Executing 'Display' command.");
			break;
		case PI_EDIT_NCF_KEYSTRINGS:
			System.out.println("Executing 'PI_EDITNCF_KEYSTRINGS' command.");
			retVal = executePiEditNcfKeystrings(pD);
			break;
		case PI_EDIT_NCF:
			System.out.println("Executing 'PI_EDITNCF' command.");
			retVal = executePiEditNcfCommand(pD);
			break;
		case CHECK_FILE:
			System.out.println("Executing 'CheckFile' command.");
			retVal = executeCheckFileCommand(pD);
			break;
		case GOTO:
			System.out.println("Executing 'Goto' command.");
			// GOTO sets pD.skipCount through doLabelSearch; parse applies it before the next line.
			retVal = findLabel(pD);
			break;
		case GOTO_IF_EQUAL:
			System.out.println("Executing 'GotoIfEqual' command.");
			retVal = executeGotoConditional(pD);
			break;
		case GOTO_IF_LESS:
			System.out.println("Executing 'GotoIfLess' command.");
			retVal = executeGotoConditional(pD);
			break;
		case GOTO_IF_NOT_EQUAL:
			System.out.println("Executing 'GotoIfNEqual' command.");
			retVal = executeGotoConditional(pD);
			break;
		case GOTO_IF_LS_EQUAL:
			System.out.println("Executing 'GotoIflsEqual' command.");
			retVal = executeGotoConditional(pD);
			break;
		case GOTO_IF_GREATER:
			System.out.println("Executing 'GotoIfGreater' command.");
			retVal = executeGotoConditional(pD);
			break;
		case GOTO_IF_GREATER_EQUAL:
			System.out.println("Executing 'GotoIfGrEqual' command.");
			retVal = executeGotoConditional(pD);
			break;
		case SGOTO_IF_EQUAL:
			System.out.println("Executing 'SGotoIfEqual' command.");
			retVal = executeSGotoConditional(pD);
			break;
		case SGOTO_IF_NOT_EQUAL:
			System.out.println("Executing 'SGotoIfNEqual' command.");
			retVal = executeSGotoConditional(pD);
			break;
		case SGOTO_IF_GREATER:
			System.out.println("Executing 'SGotoIfGreater' command.");
			retVal = executeSGotoConditional(pD);
			break;
		case SGOTO_IF_LESS:
			System.out.println("Executing 'SGotoIfLess' command.");
			retVal = executeSGotoConditional(pD);
			break;
		case SGOTO_IF_GREATER_EQUAL:
			System.out.println("Executing 'SGotoIfGrEqual' command.");
			retVal = executeSGotoConditional(pD);
			break;
		case SGOTO_IF_LS_EQUAL:
			System.out.println("Executing 'SGotoIfLsEqual' command.");
			retVal = executeSGotoConditional(pD);
			break;
		case FILE_VERSION:
			System.out.println("Executing 'FileVersion' command.");
			executeFileVersionCommand(pD);
			break;
		case IS_SUBSTRING:
			System.out.println("Executing 'IS_SUBSTRING' command.");
			retVal = executeIsSubstringCommand(pD);
			break;
		case ACTIVATE:
			System.out.println("Executing 'Activate' command.");
			break;
		case QUIT:
			System.out.println("Executing 'quit' command.");
			retVal = executeQuitCommand(pD);
			break;
		case EDITNCF_ADDLINE:
			System.out.println("Executing 'EditNCF_AddLine' command.");
			executeEditNcfAddLineCommand(pD);
			break;
		case APPEND_TO_NCF:
			System.out.println("Executing 'AppendToNCF' command.");
			executeAppendToNcfCommand(pD);
			break;
		case PRODUCT_RECORD:
			System.out.println("Executing 'ProductRecord' command.");
			retVal = executeProductRecordCommand(pD);
			break;
		case READ_PRODUCT_RECORD:
			System.out.println("Executing 'ReadProductRecord' command.");
			retVal = executeReadProductRecordCommand(pD);
			break;
		case DELAY:
			System.out.println("Executing 'delay' command.");
			retVal = executeDelayCommand(pD);
			break;
		case DEBUG:
			System.out.println("Executing 'DEBUG'' command.");
			retVal = debugStop();
			break;
		case _FILE_SET:
			System.out.println("Executing '@FileSet' command.");
			// Skips the five lines after @FileSet: parse resumes at fileLineNum + 6.
			pD.skipCount = 5;
			break;
		case _END_FILE_SET:
			System.out.println("Executing '@EndFileSet' command.");
			break;
		case _VERSION:
			System.out.println("Executing '@version' command.");
			break;
		case _SYNTAX_VERSION:
			System.out.println("Executing '@SyntaxVersion' command.");
			break;
		case _BINARY_TYPE:
			System.out.println("Executing '@BinaryType' command.");
			break;
		case _INCLUDE_FILE:
			String fileName = null;
			System.out.println("Executing '@IncludeFile' command.");
			// The next line must be a FILE: or RFILE: pointer, and it is skipped unless the
			// include succeeds.
			pD.skipCount = 1;
			line = (String) cmdBuffer.elementAt(pD.fileLineNum + 1);
			if (line != null && !line.equals(""))
			{
				// The pointer line is upper-cased first, so the include file name reaches
				// insertFileInVector in upper case.
				line = line.toUpperCase();
				if (line.startsWith("FILE:"))
				{
					// Following is a pointer to other file to include
					// So, load the other file
					fileName = getFileNameFromLine(line);
					Util.mlog("IlsScriptParser.processLine:Include File: " + fileName);
					// An empty name after the colon is an error that stops parse.
					if (fileName == null || fileName.equals(""))
					{
						displayErrorBox(myGetMessage("FileGroup.ILSincludeFileError", fileName, scriptFileName));
						retVal = 1;
						break;
					}
					// Create a new vector based on this include file
					cmdBuffer = insertFileInVector(fileName, pD);		
					// Check if error inserting file
					if (pD.retCode != 0)
					{
						displayErrorBox(myGetMessage("FileGroup.ILSincludeFileError", fileName, scriptFileName));
						retVal = 1;
						break;
					}
					// The current name is stacked so @EndIncludeFile can restore it. skipCount 0
					// makes the first inserted line run next, because insertFileInVector placed it
					// right after this directive and left out the FILE: line.
					pushOldScriptFileName(scriptFileName);
					scriptFileName = fileName;
					pD.skipCount = 0;
					break;
				}
				else if (line.startsWith("RFILE:"))
				{
					// Remote include files are skipped
					pD.retCode = 0;
					// RFILE: pointers are not loaded; only the pointer line is skipped.
					pD.skipCount = 1;
					break;
				}
			}
			// Show an error
			displayErrorBox(myGetMessage("FileGroup.ILSincludeFileError", fileName, scriptFileName));
			// Reached for a blank next line or one with neither prefix.
			retVal = 1;
			break;
		case _END_INCLUDE_FILE:
			System.out.println("Executing '@EndIncludeFile' command.");
			// popOldScriptFileName keeps the current name when the stack is empty.
			scriptFileName = popOldScriptFileName();
			break;
		case _CD_NAME:
			System.out.println("Executing '@CDName' command.");
			break;
		case _START_INSTALL_COMMAND:
			System.out.println("Executing '@StartInstallCommand' command.");
			// Counts lines up to, but not including, @EndInstallCommand, so the next line run is
			// that marker, which is a no-op. Example: directive at 3, body at 4 and 5, end at 6
			// gives skipCount 2, and parse resumes at 6. With no marker the jump overshoots and
			// parse clamps it to the last line.
			pD.skipCount = 0;
			for (int idx = pD.fileLineNum + 1; idx < cmdBuffer.size(); idx++)
			{
				line = (String) cmdBuffer.elementAt(idx);
				if (isEmpty(line))
				{
					// Ignore blank lines
					pD.skipCount++;
					continue;
				}
				line = line.toUpperCase();
				if (line.startsWith("@ENDINSTALLCOMMAND"))
				{
					break;
				}
				pD.skipCount++;
			}
			break;
		case _END_INSTALL_COMMAND:
			System.out.println("Executing '@EndInstallCommand' command.");
			break;
		case _START_MESSAGE_FILE:
			String messageName = null;
			System.out.println("Executing '@MessageFile' command.");
			// Skips the FILE: line and the line after it.
			pD.skipCount = 2;
			line = (String) cmdBuffer.elementAt(pD.fileLineNum + 1);
			if (line != null && !line.equals(""))
			{
				line = line.toUpperCase();
				if (line.startsWith("FILE:"))
				{
					// Following is a pointer to other file to include
					// So, load the other file
					messageName = getFileNameFromLine(line);
					Util.mlog("IlsScriptParser.processLine:Message File: " + messageName);
					if (messageName == null || messageName.equals(""))
					{
						displayErrorBox(myGetMessage("FileGroup.ILSincludeFileError", messageName, scriptFileName));
						retVal = 1;
						break;
					}
					// Quotes are stripped from the name but $ is not expanded.
					messageName = processToken(messageName, false);
					// Tries /nls/<NWLANG>/name, then /nls/4/name, then the bare name, each read
					// through srcFileLocation; each try sets pD.retCode, and only the last try's
					// failure is an error.
					String buffer = "/nls/" + getVarValue("NWLANG") + "/" + messageName;
					insertVariablesAndValues(buffer, pD);
					// Check if error inserting file
					if (pD.retCode != 0)
					{
						buffer = "/nls/4/" + messageName;
						insertVariablesAndValues(buffer, pD);
						if (pD.retCode != 0)
						{
							insertVariablesAndValues(messageName, pD);
						}
					}
					// Check if error inserting file
					if (pD.retCode != 0)
					{
						displayErrorBox(myGetMessage("FileGroup.ILSincludeFileError", messageName, scriptFileName));
						retVal = 1;
						break;
					}
					break;
				}
			}
			// Show an error
			displayErrorBox(myGetMessage("FileGroup.ILSincludeFileError", messageName, scriptFileName));
			retVal = 1;
			break;
		case _END_MESSAGE_FILE:
			System.out.println("Executing '@EndMessageFile' command.");
			break;
		case UNKNOWN:
			// Do Nothing
			break;
		default:
			if (pD.verb != UNKNOWN)
			{
				// Reached only for a code that getVerb can return but no case handles.
				System.out.println("********* UNKNOWN command in switch statement: " + pD.verb);
			}
			break;
		}

		// Check for cancel
		if (getCancelStatus() == InstallStatus.CANCELLED)
		{
			// Checked after every command. getCancelStatus blocks while the status reports 1, and
			// a cancel turns any result into 1, which stops parse.
			retVal = 1;
		}
			
		return (retVal);
	}	

	/**
	 * Null or whitespace-only counts as empty. Handlers use it so that an undefined variable,
	 * which expands to null, becomes a syntax error.
	 */
	private boolean isEmpty(String line)
	{
		if (line == null)
		{
			return (true);
		}
		if (line.trim().equals(""))
		{
			return (true);
		}
		return (false);
	}

	/**
	 * In compile mode QUIT leaves quitFlg unset and the walk continues.
	 */
	private int executeQuitCommand(ParseData pD)
	{
		if (!compileMode)
		{
			pD.quitFlg = true;
		}
		return (SUCCESS);
	}

	/**
	 * With one token the key list is emptied. With none, the quoted lines that follow are read as
	 * keys and skipped. Any other count is a syntax error.
	 */
	private int executePiEditNcfKeystrings(ParseData pD)
	{
		char c = '\0';
		int i = 0;
		int j = 0;
		String line = null;
		String ln = null;
		String keyStr = null;
		StringTokenizer toks = null;
	
		if (pD.numTokens == 1)
		{
			// The NCF file string is included on the line
			resetPiKeyStrings();
			return (SUCCESS);
		}
		if (pD.numTokens == 0)
		{
			// The NCF file string is not included on the line
			// Read all the following keystrings and add them to the key string list
			// When a line does not start with a quote, we know that we are
			// at the end of the key strings list.
			pD.skipCount = 0;
			line = null;
			// Stops at the first blank line or the first line not starting with a single quote.
			// Example: lines "'LOAD A', 'LOAD B'" and "'LOAD C'" queue three keys and set
			// skipCount 2.
			for (int idx = pD.fileLineNum + 1; idx < cmdBuffer.size(); idx++)
			{
				line = (String) cmdBuffer.elementAt(idx);
				// Ignore blank lines at end of file
				if (isEmpty(line))
				{
					break;
				}
				if (line.startsWith("'"))
				{
					pD.skipCount++;
					placeKeysInVector(line);
				}
				else
				{
					// At end of string keys
					break;
				}
			}
			return (SUCCESS);
		}

		// There is an error
		return (syntaxError(pD));
	}

	/**
	 * Each comma piece goes through processToken, which expands $ names and strips the quotes.
	 * Pieces that end up empty are dropped.
	 */
	private void placeKeysInVector(String line)
	{
		int len, i, items;
		StringTokenizer toks = null;
		String tok = null;

		toks = new StringTokenizer(line, ",");
		items = toks.countTokens();
		if (items >= 1)
		{
			tok = null;
			for (i = 0; i < items; i++)
			{
				tok = processToken(toks.nextToken(), true);
				if (!isEmpty(tok))
				{
					pushPiKeyString(tok);
				}
			}
		}
		else
		{
			// Only a line made of commas reaches here; after processToken the blank test is
			// applied to the raw line.
			tok = processToken(line, true);	
			if (isEmpty(line))
			{
				// Ignore blank lines
				return;
			}
			pushPiKeyString(tok);
		}
	}

	/**
	 * Queues one line for the next AppendToNCF. A token that is blank after %{} expansion,
	 * including one whose variable is undefined, clears the whole queue instead.
	 */
	private int executeEditNcfAddLineCommand(ParseData pD)
	{
		String subSt = null;

		if (pD.numTokens < 1)
		{
			return (syntaxError(pD));
		}
		subSt = replaceVariablesInString(pD.tokens[0], pD);
		subSt = cleanDoubleBackSlash(subSt);
		// Check for blank line
		if (isEmpty(subSt))
		{
			resetNcfAddLines();
		}
		else
		{
			pushNcfAddLine(subSt);
		}

		return (SUCCESS);
	}

	/**
	 * Token 0 names a directory variable and token 1 the NLM file. Tokens 4 to 8 name the
	 * variables that receive major, minor, build, description and status. Tokens 2 and 3 are not
	 * read.
	 */
	private int executeFileVersionCommand(ParseData pD)
	{
		String dirName = null;
		String subDir = null;
		String nlmFileName = null;
		String major = null;
		String minor = null;
		String build = null;
		String description = null;
		String status = null;
		String ifresdlName = null;
		String ncfFileName = null;
		
		// Replace variables starting with the wildcard.
		if (pD.numTokens < 9)
		{
			return (syntaxError(pD));
		}
		dirName = replaceVariablesInString(pD.tokens[0], pD);
		if (isEmpty(dirName))
		{
			return (syntaxError(pD));
		}
		// The expanded token 0 is a variable name, not a path; its value is the directory. An
		// undefined variable returns 1 after getVarValue's error box.
		dirName = getVarValue(dirName);
		dirName = cleanDoubleBackSlash(dirName);
		if (isEmpty(dirName))
		{
			return (1);
		}
		nlmFileName = replaceVariablesInString(pD.tokens[1], pD);
		if (isEmpty(nlmFileName))
		{
			return (syntaxError(pD));
		}
		major = replaceVariablesInString(pD.tokens[4], pD);
		if (isEmpty(major))
		{
			return (syntaxError(pD));
		}
		minor = replaceVariablesInString(pD.tokens[5], pD);
		if (isEmpty(minor))
		{
			return (syntaxError(pD));
		}
		build = replaceVariablesInString(pD.tokens[6], pD);
		if (isEmpty(build))
		{
			return (syntaxError(pD));
		}
		description = replaceVariablesInString(pD.tokens[7], pD);
		if (isEmpty(description))
		{
			return (syntaxError(pD));
		}
		status = replaceVariablesInString(pD.tokens[8], pD);
		if (isEmpty(status))
		{
			return (syntaxError(pD));
		}

		// Everything is set up, so send it to getNlmVersion method
		return (getNlmVersion(dirName, nlmFileName, major, minor, build, description, status, pD));
	}

	/**
	 * Reads the NLM header and stores its version fields in the named variables. Read failures go
	 * through setVerVarsForError and still return SUCCESS, so a script tests the status variable
	 * rather than relying on the return code.
	 */
	private int getNlmVersion(String dirName, String nlmFileName, String major, String minor, String build, String description, String status, ParseData pD)
	{
		int rc = 0;
		byte[] buf = null;
		FileLocation fl = null;
		String buffer = null;
		String fFileName = null;
		String path = null;
		boolean remoteDos = false;
		// Full remote path
		String fullRemotePath = cleanDoubleBackSlash(dirName + "\\" + nlmFileName);
		PathInfo pInfo = separatePathInformation(fullRemotePath);
		if (pInfo == null)
		{
			return (syntaxError(pD));
		}
		path = pInfo.path;
		fFileName = pInfo.fileName;

		if (!compileMode)
		{
			try
			{
				path = adjustPathForRemote(path);
				fl = null;
				// A remote DOS path is read through NetWareDos into a byte buffer, and fl stays
				// null. Any other path is opened as a FileLocation.
				if (remoteDOSpath(fullRemotePath, pD.tokens[0]))
				{
					buf = netWareDos.getDOSnlmVersionBuffer(fullRemotePath);
					if (buf == null)
					{
						// Error getting info from nlm
						setVerVarsForError(major, minor, build, description, status);	
						return (SUCCESS);
					}
					remoteDos = true;
				}
				else
				{
					// Open a connection to the file
					fl = new FileLocation(path);
					fl.validate(true, false);
				}

				long[] versionInfo = new long[3];
				if (remoteDos)
				{
					buffer = getNlmFileVersionAndDescription(fl, fFileName, versionInfo, buf);
				}
				else
				{
					buffer = getNlmFileVersionAndDescription(fl, fFileName, versionInfo, null);
				}

				if (versionInfo[0] != -1)
				{
					String tmpMajor = null;
					String tmpMinor = null;
					String tmpBuild = null;
					String tmpDesc = null;
					tmpMajor = Long.toString(versionInfo[0]);
					tmpMinor = null;
					// Minor is padded to two digits and a zero build is left empty. Example: 5, 2,
					// 0 stores "5", "02" and "", because setVarValue turns null into an empty
					// string.
					if (versionInfo[1]  < 10)
					{
						tmpMinor = "0" + Long.toString(versionInfo[1]);
					}
					else
					{
						tmpMinor = Long.toString(versionInfo[1]);
					}
					tmpBuild = null;
					if (versionInfo[2] > 0)
					{
						tmpBuild = "" + versionInfo[2];
					}
					tmpDesc = buffer;
					setVarValue(major, tmpMajor);
					setVarValue(minor, tmpMinor);
					setVarValue(build, tmpBuild);
					setVarValue(description, tmpDesc);
					// Status "0" marks a successful read; setVerVarsForError uses "1".
					setVarValue(status, "0");	// Clear error status
				}
				else
				{
					// Error getting info from nlm
					setVerVarsForError(major, minor, build, description, status);	
				}
			}
			catch (Exception e)
			{
				setVerVarsForError(major, minor, build, description, status);	
				e.printStackTrace();
			}
		}
		else
		{
			setVerVarsForError(major, minor, build, description, status);	
		}

		return (SUCCESS);
	}

	/**
	 * Empties the four output variables and sets the status variable to "1".
	 */
	private void setVerVarsForError(String major, String minor, String build, String description, String status)
	{
		setVarValue(major, "");
		setVarValue(minor, "");
		setVarValue(build, "");
		setVarValue(description, "");
		setVarValue(status, "1");	// Set error status
	}

	/**
	 * Reads tokens 0, 1 and 3: directory variable, NCF file name and the variable that receives
	 * the result. Token 2 is not read.
	 */
	private int executePiEditNcfCommand(ParseData pD)
	{
		String dirName = null;
		String subDir = null;
		String fileName = null;
		String retStr = null;
		
		// Replace variables starting with the wildcard.
		if (pD.numTokens < 4)
		{
			return (syntaxError(pD));
		}
		dirName = replaceVariablesInString(pD.tokens[0], pD);
		if (isEmpty(dirName))
		{
			return (syntaxError(pD));
		}
		dirName = getVarValue(dirName);
		dirName = cleanDoubleBackSlash(dirName);
		if (isEmpty(dirName))
		{
			return (1);
		}
		fileName = replaceVariablesInString(pD.tokens[1], pD);
		if (isEmpty(fileName))
		{
			return (syntaxError(pD));
		}
		retStr = replaceVariablesInString(pD.tokens[3], pD);
		if (isEmpty(retStr))
		{
			return (syntaxError(pD));
		}

		// Everything is set up, so send it to the editNcf method
		return (editNcf(dirName, fileName, retStr, pD));
	}

	/**
	 * Comments out NCF lines that match the queued keys. It writes "0" to retStr on success or
	 * when the file is absent, and "-1" when editing throws; the return is SUCCESS either way.
	 */
	private int editNcf(String dirName, String fileName, String retStr, ParseData pD)
	{
		String buffer = null;
		String path = null;
		String fFileName = null;
		String rDrive = null;

		dirName = cleanDoubleBackSlash(dirName + "\\" + fileName);
		PathInfo pInfo = separatePathInformation(dirName);
		if (pInfo == null)
		{
			return (syntaxError(pD));
		}
		path = pInfo.path;
		fFileName = pInfo.fileName;

		String remotePath = adjustPathForRemote(path);
		rDrive = getServerFromPath(remotePath);
		boolean remoteDos = false;

		if (!compileMode)
		{
			statusUpdate(0, "Editing ncf file:", path + "\\" + fFileName);
			try
			{
				if (remoteDOSpath(pInfo.path, pD.tokens[0]))
				{
					// Test for remote DOS environment
					remoteDos = true;
					netWareDos.remoteDOScreateDir(pInfo.path);
					if (!remoteDOSfileExists(pInfo.path, pInfo.fileName))
					{
						setVarValue(retStr, "0");
						return(SUCCESS);
					}
				}
				else
				{
					// If the file does not exist, don't attempt to edit
					FileLocation tmpFl = new FileLocation(remotePath);
					tmpFl.validate(true, true);
					if (!tmpFl.fileExists(fFileName))
					{
						setVarValue(retStr, "0");
						return(SUCCESS);
					}
				}
			}
			catch(Exception e1)
			{
			}
			// Errors in the existence check above are swallowed, so the open is still attempted.
			ConfigFileEditor handle = null;
			try
			{
				if (remoteDos)
				{
					handle = NetWareDosConfigFile.netWareDosOpen(remoteDestinationServer, path, fFileName);	
				}
				else
				{
					if (rDrive == null)
					{
						handle = ConfigFile.open(path, fFileName, false);
					}
					else
					{
						handle = ConfigFile.open(rDrive, convertPathToNormal(path), fFileName, false);
					}
				}
	
				// The file is open. Perform the disable of the command
				int lineNum = -1;
				String cmd = null;
				String line = null;
				String tmp = null;
				String key = null;
				// Draining the queue consumes the keys, so a later PI_EDITNCF needs new
				// PI_EDITNCF_KEYSTRINGS lines. Each key changes at most one line per call, the one
				// handle.search returns, by prefixing "; ".
				while ((key = popPiKeyString()) != null)
				{
					lineNum = handle.search(key);
					if (lineNum != -1)
					{
						line = handle.readLine(lineNum);
						// Add comment character
						tmp = "; " + line;
						handle.writeLine(tmp, lineNum);
					}
				}
	
				handle.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (handle != null) handle.close();
				setVarValue(retStr, "-1");
				return (SUCCESS);
			}
		}

		setVarValue(retStr, "0");
		return (SUCCESS);
	}

	/**
	 * Same token layout as PI_EDITNCF: directory variable, file name, and in token 3 the variable
	 * for the result.
	 */
	private int executeAppendToNcfCommand(ParseData pD)
	{
		String dirName = null;
		String subDir = null;
		String fileName = null;
		String retStr = null;
		
		// Replace variables starting with the wildcard.
		if (pD.numTokens < 4)
		{
			return (syntaxError(pD));
		}
		dirName = replaceVariablesInString(pD.tokens[0], pD);
		if (isEmpty(dirName))
		{
			return (syntaxError(pD));
		}
		dirName = getVarValue(dirName);
		dirName = cleanDoubleBackSlash(dirName);
		if (isEmpty(dirName))
		{
			return (1);
		}
		fileName = replaceVariablesInString(pD.tokens[1], pD);
		if (isEmpty(fileName))
		{
			return (syntaxError(pD));
		}
		retStr = replaceVariablesInString(pD.tokens[3], pD);
		if (isEmpty(retStr))
		{
			return (syntaxError(pD));
		}

		// Everything is set up, so send it to the appendToNcf method
		return (appendToNcf(dirName, fileName, retStr, pD));
	}

	/**
	 * Appends the queued lines in queue order, passing "END" as the insert position, and drains
	 * the queue. The result variable is set as in editNcf.
	 */
	private int appendToNcf(String dirName, String fileName, String retStr, ParseData pD)
	{
		String buffer = null;
		String path = null;
		String fFileName = null;
		String rDrive = null;

		dirName = cleanDoubleBackSlash(dirName + "\\" + fileName);
		PathInfo pInfo = separatePathInformation(dirName);
		if (pInfo == null)
		{
			return (syntaxError(pD));
		}
		path = pInfo.path;
		fFileName = pInfo.fileName;

		rDrive = getServerFromPath(adjustPathForRemote(path));
		boolean remoteDos = false;

		if (!compileMode)
		{
			statusUpdate(0, "Appending to ncf file:", path + "\\" + fFileName);
			try
			{
				if (remoteDOSpath(pInfo.path, pD.tokens[0]))
				{
					// Test for remote DOS environment
					remoteDos = true;
					netWareDos.remoteDOScreateDir(pInfo.path);
				}
				else
				{
					FileLocation tmpFl = new FileLocation(path);
					tmpFl.validate(true, true);
				}
			}
			catch(Exception e1)
			{
			}
			ConfigFile cFile = null;
			try
			{
				FileLocation fl = null;
				ConfigFile cFileResults = null;
				if (remoteDos)
				{
					cFile = NetWareDosConfigFile.netWareDosOpen(remoteDestinationServer, path, fFileName);	
				}
				else
				{
					if (rDrive == null)
					{
						cFile = ConfigFile.open(path, fFileName, false);
					}
					else
					{
						cFile = ConfigFile.open(rDrive, convertPathToNormal(path), fFileName, false);
					}
				}
	
				// The file is open. Perform the append
				String line = null;
				while ((line = popNcfAddLine()) != null)
				{
					cFile.insertLine(line, "END");
				}
	
				cFile.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (cFile != null) cFile.close();
				setVarValue(retStr, "-1");
				return (SUCCESS);
			}
		}

		setVarValue(retStr, "0");
		return (SUCCESS);
	}

	private void pushPiKeyString(String line)
	{
		if (pIkeyStrings == null)
		{
			pIkeyStrings = new Vector();
		}
		pIkeyStrings.addElement(line);
	}

	/**
	 * Removes and returns the oldest key, or null when none remain, which ends editNcf's loop.
	 */
	private String popPiKeyString()
	{
		String buffer = null;
		Vector tmpVector = null;	
		
		if (pIkeyStrings == null)
		{
			return (null);
		}
		int siz = pIkeyStrings.size();
		if (siz < 1)
		{
			buffer = null;
		}
		else
		{
			buffer = (String) pIkeyStrings.firstElement();		
			// Remove the first element and remap the vector
			pIkeyStrings.removeElementAt(0);
			pIkeyStrings.setSize(siz - 1);
		}

		return (buffer);
	}


	/**
	 * Replaces the list rather than clearing it, discarding every queued key.
	 */
	private void resetPiKeyStrings()
	{
		pIkeyStrings = new Vector();
	}

	private void pushNcfAddLine(String line)
	{
		if (ncfAddLines == null)
		{
			ncfAddLines = new Vector();
		}
		ncfAddLines.addElement(line);
	}

	/**
	 * Removes and returns the oldest queued line, or null when the queue is empty, which ends
	 * appendToNcf's loop.
	 */
	private String popNcfAddLine()
	{
		String buffer = null;
		Vector tmpVector = null;	
		
		if (ncfAddLines == null)
		{
			return (null);
		}
		int siz = ncfAddLines.size();
		if (siz < 1)
		{
			buffer = null;
		}
		else
		{
			buffer = (String) ncfAddLines.firstElement();		
			// Remove the first element and remap the vector
			ncfAddLines.removeElementAt(0);
			ncfAddLines.setSize(siz - 1);
		}

		return (buffer);
	}


	private void resetNcfAddLines()
	{
		ncfAddLines = new Vector();
	}

	/**
	 * Tokens 0 and 1 give the source directory variable and file name; tokens 4 and 5 give the
	 * destination directory variable and file name. At least 8 tokens are required, though 2, 3, 6
	 * and 7 are not read.
	 */
	private int executeAppendFileCommand(ParseData pD)
	{
		String srcPath = null;
		String subDir = null;
		String fileName = null;
		String dstPath = null;
		String dstVar = null;
		String dFileName = null;
		
		// Replace variables starting with the wildcard.
		if (pD.numTokens < 8)
		{
			return (syntaxError(pD));
		}
		srcPath = replaceVariablesInString(pD.tokens[0], pD);
		if (isEmpty(srcPath))
		{
			return (syntaxError(pD));
		}
		srcPath = getVarValue(srcPath);
		srcPath = cleanDoubleBackSlash(srcPath);
		if (isEmpty(srcPath))
		{
			return (1);
		}
		fileName = replaceVariablesInString(pD.tokens[1], pD);
		if (isEmpty(fileName))
		{
			return (syntaxError(pD));
		}
		dstVar = replaceVariablesInString(pD.tokens[4], pD);
		if (isEmpty(dstVar))
		{
			return (syntaxError(pD));
		}
		dstPath = getVarValue(dstVar);
		dstPath = cleanDoubleBackSlash(dstPath);
		if (isEmpty(dstPath))
		{
			return (1);
		}
		dFileName = replaceVariablesInString(pD.tokens[5], pD);
		if (isEmpty(dFileName))
		{
			return (syntaxError(pD));
		}

		// Everything is set up, so send it to the Append method
		return (appendFiles(srcPath, fileName, dstPath, dFileName, pD));
	}

	/**
	 * Appends every line of the source file to the end of the destination through ConfigFile. A
	 * failure shows and logs an error and still returns SUCCESS, so the script continues.
	 */
	private int appendFiles(String srcDir, String srcFile, String dstDir, String dstFile, ParseData pD)
	{
		String srcFullPath = null;
		String dstFullPath = null;
		String path = null;
		String fFileName = null;
		String dPath = null;
		String dFileName = null;
		String sourceLocation = null;
		String destinationLocation = null;
		String remoteSrcPath = null;
		String remoteDstPath = null;
		String rSDrive = null;	
		String rDDrive = null;	
		boolean remoteDosSrc = false;
		boolean remoteDosDst = false;

		srcFullPath = cleanDoubleBackSlash(srcDir + "\\" + srcFile);
		dstFullPath = cleanDoubleBackSlash(dstDir + "\\" + dstFile);
		PathInfo pInfo = separatePathInformation(srcFullPath);
		if (pInfo == null)
		{
			return (syntaxError(pD));
		}
		PathInfo pDInfo = separatePathInformation(dstFullPath);
		if (pDInfo == null)
		{
			return (syntaxError(pD));
		}
		path = pInfo.path;
		fFileName = pInfo.fileName;
		dPath = pDInfo.path;
		dFileName = pDInfo.fileName;
		if (isEmpty(path) || isEmpty(dPath) || isEmpty(fFileName) || isEmpty(dFileName))
		{
			return (syntaxError(pD));
		}

		if (!compileMode)
		{
			remoteSrcPath = adjustPathForRemote(path);
			remoteDstPath = adjustPathForRemote(dPath);
			rSDrive = getServerFromPath(remoteSrcPath);	
			rDDrive = getServerFromPath(remoteDstPath);	
			try
			{
				// remoteDOSpath receives the raw variable-name token, so a source based on NWSRC
				// is never treated as remote DOS.
				if (remoteDOSpath(pInfo.path, pD.tokens[0]))
				{
					remoteDosSrc = true;
					netWareDos.remoteDOScreateDir(pInfo.path);
				}
				if (remoteDOSpath(pDInfo.path, pD.tokens[4]))
				{
					remoteDosDst = true;
					netWareDos.remoteDOScreateDir(pDInfo.path);
				}
				else
				{
					FileLocation tmpFl = new FileLocation(remoteDstPath);
					tmpFl.validate(true, true);
				}
			}
			catch (Exception e)
			{
			}

			// Open source and destination files
			ConfigFile srcConfig = null;
			// Errors while preparing the paths above were ignored; failures to open are handled by
			// the catch below.
			ConfigFile dstConfig = null;
			try
			{
				if (remoteDosSrc)
				{
					srcConfig = NetWareDosConfigFile.netWareDosOpen(remoteDestinationServer, path, fFileName);	
				}
				else
				{
					statusUpdate(0, "Appending files:", path + "\\" + fFileName + "and " + dPath + "\\" + dFileName);
					if (rSDrive == null)
					{
						srcConfig = ConfigFile.open(path, fFileName, false);
					}
					else
					{
						srcConfig = ConfigFile.open(rSDrive, convertPathToNormal(path), fFileName, false);
					}
				}
				if (remoteDosDst)
				{
					dstConfig = NetWareDosConfigFile.netWareDosOpen(remoteDestinationServer, dPath, dFileName);	
				}
				else
				{
					if (rDDrive == null)
					{
						dstConfig = ConfigFile.open(dPath, dFileName, false);
					}
					else
					{
						dstConfig = ConfigFile.open(rDDrive, convertPathToNormal(dPath), dFileName, false);
					}
				}
	
				// Both files are open; Therefore, perform copy
				String line = null;
				// Lines are copied one at a time in source order, each inserted at "END" of the
				// destination.
				int lineCount = srcConfig.getLineCount();
				line = null;
				for (int i = 0; i < lineCount; i++)
				{
					line = srcConfig.readLine(i);
					dstConfig.insertLine(line, "END");
				}
			}
			catch (final Exception e)
			{
				sourceLocation = path;
				destinationLocation = dPath;
				// Builds readable full names for the error message, adding a "/" only when the
				// directory does not already end in a separator.
				if (sourceLocation != null && destinationLocation != null)
				{
					if (sourceLocation.endsWith("\\") || sourceLocation.endsWith("/"))
					{
						sourceLocation = sourceLocation + fFileName;
					}
					else
					{
						sourceLocation = sourceLocation + "/" + fFileName;
					}
					if (destinationLocation.endsWith("\\") || destinationLocation.endsWith("/"))
					{
						destinationLocation = destinationLocation + dFileName;
					}
					else
					{
						destinationLocation = destinationLocation + "/" + dFileName;
					}
				}
				displayErrorBox(myGetMessage("FileGroup.AppendFileError", sourceLocation, destinationLocation));
				processLog(myGetMessage("FileGroup.AppendFileError", sourceLocation, destinationLocation), 1);
				// Continue
				return (SUCCESS);
			}
			finally
			{
				// Both files are closed whether the copy succeeded or failed.
				if (srcConfig != null)
				{
					srcConfig.close();
				}
				if (dstConfig != null)
				{
					dstConfig.close();
				}
				srcConfig = null;
				dstConfig = null;
			}
		}

		return (SUCCESS);
	}

	private String convertPathToNormal(String path)
	{
		int idx = -1;
		String newPath = path;
		String tmp = null;
		if (path.startsWith("netware://Servers/"))
		{
			if ((idx = path.indexOf("FileSystem/")) == -1)
			{
				return (newPath);
			}
			// 11 is the length of "FileSystem/", so the substring starts at the volume name.
			newPath = path.substring(idx + 11);
			StringTokenizer toks = new StringTokenizer(newPath, "/\\:");
			if (toks.countTokens() > 0)
			{
				newPath = toks.nextToken() + ":";
				while (toks.hasMoreTokens())
				{
					newPath = newPath + "\\" + toks.nextToken();
				}
			}
		}

		return (newPath);
	}

	private String getServerFromPath(String path)
	{
		String retServer = null;
		String newPath = path;

		if (path.startsWith("netware://Servers/"))
		{
			StringTokenizer toks = new StringTokenizer(newPath, "/\\:");
			if (toks.countTokens() < 3)
			{
				return (retServer);
			}
			toks.nextToken();
			toks.nextToken();
			retServer = toks.nextToken();
		}
		return (retServer);
	}

	/**
	 * Returns an output stream for filename. When the first attempt gives null, it sets stream
	 * attribute bits 1 to 4 and tries once more. Any failure prints a message and returns null.
	 */
	private OutputStream getOutPutStream(FileLocation fl, String filename)
	{
		OutputStream os = null;
	
		if (fl == null || isEmpty(filename))
		{
			return (null);
		}
		try
		{
			os = fl.getOutputStream(filename);
			if (os == null)
			{
				// Try setting stream attributes
				BitSet attrs = new BitSet();
				attrs.set(3);
				attrs.set(4);
				attrs.set(1);
				attrs.set(2);
				fl.setStreamAttributes(filename, attrs);
				os = fl.getOutputStream(filename);
				if (os == null)
				{
					System.out.println("IlsScriptParser.getOutputStream:Unable to open file: " + filename + " at path " + fl.getPath());
					return (null);
				}
			}
		}
		catch (final Exception e)
		{
			System.out.println("IlsScriptParser.getOutputStream:Unable to open file: " + filename + " at path " + fl.getPath());
			return (null);
		}

		return (os);
	}

	/**
	 * Token 0 is the console command and optional token 1 a delay in seconds that applies after
	 * the command succeeds.
	 */
	private int executeConsoleCommand(ParseData pD)
	{
		String command = null;
		String seconds = null;

		// Replace variables starting with the wildcard.
		if (pD.numTokens < 1)
		{
			return (syntaxError(pD));
		}
		command = pD.tokens[0];
		if (pD.numTokens > 1)
		{
			seconds = pD.tokens[1];
		}
		command = replaceVariablesInString(command, pD);
		if (seconds != null)
		{
			seconds = replaceVariablesInString(seconds, pD);
		}
		if (isEmpty(command))
		{
			return (syntaxError(pD));
		}
		if (compileMode == false)
		{
			try
			{
				// Execute the console command on the server
				if (rProxy.executeConsoleCommand(command) == false)
				{
					// A refused command is reported but the script continues.
					displayErrorBox("ILS Parser:Could not execute the string: Console " + command + " in script file: " + scriptFileName);
					// Continue
					return (SUCCESS);
				}
				// Wait for delay. The delay time is in seconds.
				if (seconds != null)
				{
					Integer intSec = null;
					try
					{
						intSec = new Integer(seconds);
					}
					catch (Exception ex)
					{				
						// The command has already run when a non-numeric delay is reported as a
						// syntax error.
						return (syntaxError(pD));
					}
					if (intSec != null)
					{
						int intSecInt = intSec.intValue();	
						if (intSecInt > 0)
						{
							// Example: "5" waits 5000 ms and "300" is capped at 120000 ms. Zero or
							// negative waits nothing, and values above 2147483 overflow the int
							// product.
							int delayMS = intSecInt * 1000;	
							//Make sure we don't wait for more than two minutes
							if (delayMS > 120000)
							{
								delayMS = 120000;
							}
							// Wait for delay seconds specified in script;
							Util.delay(delayMS);	
						}
					}
				}
			}
			catch (Exception e)
			{
				displayErrorBox("ILS Parser:Exception executing the string: Console " + command + " in script file: " + scriptFileName);
			}
		}
		return (SUCCESS);
	}


	/**
	 * Writes one field of a products.dat entry on the server named by the default ToolKit: field
	 * "0" version, "1" description, "2" config NLM, "3" config text file, "4" uninstall NLM. Any
	 * other field value changes nothing, but the entry is still written back.
	 */
	private int executeProductRecordCommand(ParseData pD)
	{
		String prodName = null;
		String field = null;
		String value = null;
		if (pD.numTokens < 3)
		{
			return (syntaxError(pD));
		}

		// Replace variables starting with the wildcard.
		prodName = pD.tokens[0];
		field = pD.tokens[1];
		value = pD.tokens[2];
		prodName = replaceVariablesInString(prodName, pD);
		field = replaceVariablesInString(field, pD);
		value = replaceVariablesInString(value, pD);
		if (isEmpty(prodName) || isEmpty(field) || isEmpty(value))
		{
			return (syntaxError(pD));
		}
		if (compileMode == false)
		{
			if (!compileMode)
			{
				statusUpdate(0, "Creating products.dat entry:", prodName);
				// Get the products.dat information from the remote server
				NInPDB pdb = new NInPDB(ToolKit.getDefaultToolKit().getServerName());
				if (pdb == null)
				{
					return (syntaxError(pD));
				}
				int ret = pdb.open();
				if (ret == 0)
				{
					// We now have a handle to the products.dat; Get the info
					ret = pdb.getProductInfo(prodName);
					// Perform the operation
					if (field.equals("0"))
					{
						pdb.setProductVersion(value);
					}
					else if (field.equals("1"))
					{
						pdb.setProductDescription(value);
					}
					else if (field.equals("2"))
					{
						pdb.setConfigNLM(value);
					}
					else if (field.equals("3"))
					{
						pdb.setConfigTextFile(value);
					}
					else if (field.equals("4"))
					{
						pdb.setUninstallNLM(value);
					}
					ret = pdb.updateProductInfo();
					if (ret != 0)
					{
						// Update and open failures show a box but still return SUCCESS.
						displayErrorBox(myGetMessage("FileGroup.ProductDatUpdateError", prodName, scriptFileName));
					}
					pdb.close();	// Close the products.dat
				}
				else
				{
					displayErrorBox(myGetMessage("FileGroup.ProductDatOpenError", prodName, scriptFileName));
				}
			}
		}

		return (SUCCESS);
	}

	/**
	 * Reads one field, using the same codes as ProductRecord, into the variable named by token 2,
	 * and sets the status variable named by token 3 to "0". A product that is missing or a
	 * database that cannot be opened gives "-1" and an empty value. An unknown field code stores
	 * an empty string.
	 */
	private int executeReadProductRecordCommand(ParseData pD)
	{
		String prodName = null;
		String field = null;
		String value = null;
		String retStr = null;
		String status = null;
		
		// Replace variables starting with the wildcard.
		if (pD.numTokens < 4)
		{
			return (syntaxError(pD));
		}
		prodName = pD.tokens[0];
		field = pD.tokens[1];
		retStr = pD.tokens[2];
		status = pD.tokens[3];
		prodName = replaceVariablesInString(prodName, pD);
		field = replaceVariablesInString(field, pD);
		retStr = replaceVariablesInString(retStr, pD);
		status = replaceVariablesInString(status, pD);
		if (isEmpty(prodName) || isEmpty(field) || isEmpty(retStr) || isEmpty(status))
		{
			return (syntaxError(pD));
		}

		if (compileMode == false)
		{
			if (!compileMode)
			{
				statusUpdate(0, "Reading products.dat entry:", prodName);
				// Get the products.dat information from the remote server
				NInPDB pdb = new NInPDB(ToolKit.getDefaultToolKit().getServerName());
				if (pdb == null)
				{
					return (syntaxError(pD));
				}
				int ret = pdb.open();
				if (ret == 0)
				{
					// We now have a handle to the products.dat; Get the info
					ret = pdb.getProductInfo(prodName);
					if (ret != 0)
					{
						pdb.close();
						setVarValue(retStr, "");
						setVarValue(status, "-1");
						return (SUCCESS);
					}
					// Perform the operation
					if (field.equals("0"))
					{
						value = pdb.getStringProductVersion();
					}
					else if (field.equals("1"))
					{
						value = pdb.getStringProductDescription();
					}
					else if (field.equals("2"))
					{
						value = pdb.getStringConfigNLM();
					}
					else if (field.equals("3"))
					{
						value = pdb.getStringConfigTextFile();
					}
					else if (field.equals("4"))
					{
						value = pdb.getStringUninstallNLM();
					}
					pdb.close();	// Close the products.dat
					setVarValue(retStr, value);
					setVarValue(status, "0");
				}
				else
				{
					setVarValue(retStr, "");
					setVarValue(status, "-1");
					displayErrorBox(myGetMessage("FileGroup.ProductDatReadError", prodName, scriptFileName));
				}
			}
		}
		else
		{
			// Compile mode stores the fixed value "5" with status "0".
			setVarValue(retStr, "5");
			setVarValue(status, "0");
		}

		return (SUCCESS);
	}

	/**
	 * Token 0 is the wait mode, token 1 the command and optional token 2 a delay in seconds. Blank
	 * wait and delay both default to "0".
	 */
	private int executeNLMExecCommand(ParseData pD)
	{
		String wait = null;
		String command = null;
		String time = null;
		
		// Replace variables starting with the wildcard.
		if (pD.numTokens < 2)
		{
			return (syntaxError(pD));
		}
		wait = pD.tokens[0];
		command = pD.tokens[1];
		if (pD.numTokens >= 3)
		{
			time = pD.tokens[2];
		}
		if (isEmpty(time))
		{
			// Set delay to zero
			time = "0";
		}
		if (isEmpty(wait))
		{
			// Set wait to zero
			wait = "0";
		}
		// The raw command is tested before %{} expansion; an undefined variable shows up as empty
		// after expansion.
		if (isEmpty(command))
		{
			return (syntaxError(pD));
		}
		command = replaceVariablesInString(command, pD);
		command = cleanDoubleBackSlash(command);
		if (isEmpty(command))
		{
			return (syntaxError(pD));
		}
		// Dispatch by command text: one containing "\UNZIP " is unpacked here, one starting
		// "UINSTALL " blanks a products.dat entry, and anything else is loaded on the server.
		int rCode = SUCCESS;
		// Check for UNZIP
		if (isUnzipNLM(command))
		{
			rCode = processUnzipCommand(command, pD);
		}
		else if (isPdbRemoval(command))
		{
			rCode = processPdbRemoval(command, pD);
		}
		else
		{
			rCode = processLoadNLM(command, wait, time, pD);
		}

		return (rCode);
	}

	/**
	 * Case-insensitive test for the "UINSTALL " prefix, trailing space included.
	 */
	private boolean isPdbRemoval(String command)
	{
		if (isEmpty(command))
		{
			return (false);
		}
		command = command.toUpperCase();
		if (command.startsWith("UINSTALL "))
		{
			// This is a product.dat removal
			return (true);
		}
		return (false);
	}

	/**
	 * Loads the NLM, then waits. Wait "0" sleeps the given seconds, capped at 120. Wait "1" polls
	 * every 2 s until the NLM is no longer loaded and gives up after 600 polls, 20 minutes. Other
	 * wait values return at once. Load errors show a box and still return SUCCESS.
	 */
	private int processLoadNLM(String command, String wait, String time, ParseData pD)
	{
		try
		{
			rProxy.loadRemoteNLM(command);
			// Wait for delay or until NLM is unloaded. The delay time is in seconds.
			if (wait.equals("0") && time != null)
			{
				Integer intSec = null;
				try
				{
					intSec = new Integer(time);
				}
				catch (Exception ex)
				{				
					return (syntaxError(pD));
				}
				if (intSec != null)
				{
					int intSecInt = intSec.intValue();	
					if (intSecInt > 0)
					{
						int delayMS = intSecInt * 1000;	
						//Make sure we don't wait for more than two minutes
						if (delayMS > 120000)
						{
							delayMS = 120000;
						}
						// Wait for delay seconds specified in script;
						Util.delay(delayMS);	
					}
				}
			}
			else if (wait.equals("1"))
			{
				// Wait until the NLM has unloaded or unless we time out
				int count = 0;
				String nlmName = getNLMName(command);
				while (true)
				{
					Util.delay(2000);	// Wait
					count++;
					if (!rProxy.isNLMLoaded(nlmName))
					{
						return (SUCCESS);	// The NLM has unloaded
					}
					// Check for a timeout
					if (count == 600)
					{
						// We have 20 minutes of wait time and have timed out
						displayErrorBox("ILS Parser:Timed out waiting for nlm to unload: " + command + " in script file: " + scriptFileName);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			displayErrorBox("ILS Parser:Exception loading the nlm: " + command + " in script file: " + scriptFileName);
			e.printStackTrace();
		}
		return (SUCCESS);
	}

	// Return just the name portion without a directory path and without command parameters
	private String getNLMName(String command)
	{
		// Example: "SYS:\SYSTEM\FOO.NLM -x" gives first token SYS:\SYSTEM\FOO.NLM, which splits on
		// '\', ':' and '/' into SYS, SYSTEM and FOO.NLM, returning FOO.NLM. Errors return the
		// whole command.
		StringTokenizer toks = null;
		String nlmName = null;
		try
		{
			// Strip off the command parameters if any
			toks = new StringTokenizer(command, " ");
			if (toks.countTokens() == 0)
			{
				return (command);	// An error occurred
			}
			// Line is tokenized; Now, get the NLM name
			nlmName = toks.nextToken();	// The name with possible directory path
			if (nlmName == null || nlmName.equals(""))
			{
				return (command);
			}
			// Strip off any directory name
			toks = new StringTokenizer(nlmName, "\\:/");
			int items = toks.countTokens();
			if (items == 1)
			{
				// No directory name; Return the name as is
				return (nlmName);
			}
			// The LAST token is the NLM name
			int i = 0;
			for (i = 0; i < (items - 1); i++)
			{
				toks.nextToken();
			}
			nlmName = toks.nextToken();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return (command);
		}
		return (nlmName);
	}

	/**
	 * Blanks all five fields of the named products.dat entry. A missing product is skipped
	 * silently, and database errors only show a box.
	 */
	private int processPdbRemoval(String command, ParseData pD)
	{
		String prodName = null;
		int ret = 0;
		
		// Strip the uninstall prefix
		prodName = getProductID(command);
		if (isEmpty(prodName))
		{
			// Could not locate the product name
			return (syntaxError(pD));
		}
		if (compileMode == false)
		{
			// Set the product record for prodName to blank values
			if (!compileMode)
			{
				// Get the products.dat information from the remote server
				NInPDB pdb = new NInPDB(ToolKit.getDefaultToolKit().getServerName());
				if (pdb == null)
				{
					return (syntaxError(pD));
				}
				ret = pdb.open();
				if (ret == 0)
				{
					statusUpdate(0, "Removing products.dat entry:", prodName);
					// We now have a handle to the products.dat; Get the info
					ret = pdb.getProductInfo(prodName);
					if (ret == 0)
					{
						// Set the strings to blank values
						pdb.setProductVersion("");
						pdb.setProductDescription("");
						pdb.setConfigNLM("");
						pdb.setConfigTextFile("");
						pdb.setUninstallNLM("");
						ret = pdb.updateProductInfo();
						if (ret != 0)
						{
							displayErrorBox(myGetMessage("FileGroup.ProductDatRemoveError", prodName, scriptFileName));
						}
					}
					pdb.close();	// Close the products.dat
				}
				else
				{
					displayErrorBox(myGetMessage("FileGroup.ProductDatRemoveError", prodName, scriptFileName));
				}
			}
		}

		return (SUCCESS);
	}

	/**
	 * Returns the trimmed text after the first space, or null when there is none. Example:
	 * "UINSTALL MYPROD" gives MYPROD.
	 */
	private String getProductID(String command)
	{
		int len = -1;
		int location = -1;
		String retStr = null;
	
		location = command.indexOf(" ");
		if (location == -1)
		{
			return (retStr);
		}
		retStr = command.substring(location);
		if (retStr != null)
		{
			retStr = retStr.trim();
		}
		return (retStr);
	}

	/**
	 * Parses the zip, source and destination out of an NLMEXEC command line, with default
	 * attributes and overwrite behaviour.
	 */
	private int processUnzipCommand(String command, ParseData pD)
	{
		return (processUnzipCommand(command, pD, false, null, null, null, null, null, null,
			null));
	}

	// An exact unzip command will be built from the explicit parameters. Otherwise,
	// it will be parsed out of the command string, along with the defaults for overwrite
	// and attributes.
	private int processUnzipCommand(String command, ParseData pD, boolean explicit, String zip, String src, String dest, String error, String attrMode, String attrValue, String copyBits)
	{
		String zipFile = null;
		String srcPath = null;
		String destPath = null;

		if (explicit == true)
		{
			// Use the parameters
			if (isEmpty(zip) || isEmpty(src) || isEmpty(dest))
			{
				return (syntaxError(pD));
			}
			zipFile = zip;
			srcPath = src;
			destPath = dest;
		}
		else
		{
			// Check for UNZIP
			zipFile = getZipFromCommand(command, true);
			srcPath = getSrcPathFromCommand(command);
			destPath = getDestPathFromCommand(command);
		}
		srcPath = makePathRemote(srcPath);
		destPath = makePathRemote(destPath);
		if (isEmpty(zipFile) || isEmpty(srcPath) || isEmpty(destPath))
		{
			return (syntaxError(pD));
		}
		int retVal = SUCCESS;
		try
		{
			if (compileMode == false)
			{
				statusUpdate(0, "Unzipping file:", srcPath + "\\" + zipFile);
				ZipFileGroup zFile = new ZipFileGroup();
				if (zFile == null)
				{
					throw new InstallException("ZipFileGroup was null.");
				}
				if (explicit == true)
				{
					// Check the scripts attribute
					if (attrMode.equals("2"))
					{
						zFile.setAttributeLocation(1);
						zFile.setFileFlags(getAttributes(attrValue));
					}
					// The overwrite option comes from getConditionalCopyBits, so anything outside
					// 0 to 9 becomes 0.
					zFile.setOverwriteOption(getConditionalCopyBits(copyBits));
				}
				zFile.setArchiveName(zipFile);
				FileLocation fl = new FileLocation(adjustPathForRemote(srcPath));
				fl.validate(true, false);
				FileLocation dstFl = new FileLocation(adjustPathForRemote(destPath));
				dstFl.validate(true, true);
				retVal = zFile.scriptFileGroupUnzip(fl, dstFl, statusBar);
			}
		}
		catch (Exception e)
		{
			// A failure returns 1, unless an explicit caller passed error "0", in which case it is
			// ignored and SUCCESS is returned without a stack trace.
			retVal = 1;
			if (explicit == true)
			{
				if (!isEmpty(error))
				{
					if (error.equals("0"))
					{
						retVal = SUCCESS;
					}
				}
			}
			if (retVal == 1)
			{
				e.printStackTrace();
			}
		}

		return (retVal);
	}

	/**
	 * "1" sets bits 1 to 3. Any other value, including null or empty, sets bits 1 to 4.
	 */
	private BitSet getAttributes(String val)
	{
		BitSet attrs = new BitSet();

		if (val == null || val.equals(""))
		{
			attrs.set(3);
			attrs.set(4);
			attrs.set(1);
			attrs.set(2);
			return (attrs);
		}

		if (val.equals("1"))
		{
			attrs.set(3);
			attrs.set(1);
			attrs.set(2);
			return (attrs);
		}
		else
		{
			attrs.set(3);
			attrs.set(4);
			attrs.set(1);
			attrs.set(2);
			return (attrs);
		}
	}

	/**
	 * Returns the last space-separated token; with removePath it also drops everything up to that
	 * token's last slash or backslash.
	 */
	private String getZipFromCommand(String command, boolean removePath)
	{
		String zipFile = null;
		String tmp = null;
		String strippedString = null;
		StringTokenizer toks = null;

		if (isEmpty(command))
		{
			return (null);
		}
		tmp = command.trim();
		toks = new StringTokenizer(tmp, " ");
		if (toks.countTokens() == 0)
		{
			return (null);
		}
		zipFile = null;
		// Get the last token which is the name of the zip file
		while (toks.hasMoreTokens())
		{
			zipFile = toks.nextToken();
		}

		if (removePath == false)
		{
			return (zipFile);
		}

		// Strip off directory if present
		toks = new StringTokenizer(zipFile, "\\/");
		while (toks.hasMoreTokens())
		{
			zipFile = toks.nextToken();
		}
		return (zipFile);
	}

	/**
	 * Returns the last token's directory, cut at its last backslash. A token with no backslash
	 * gives null.
	 */
	private String getSrcPathFromCommand(String command)
	{
		String strippedString = null;
		String tmp = null;
		String zipFile = null;
		int location = -1;
	
		zipFile = getZipFromCommand(command, false);
		if (zipFile == null)
		{
			return (tmp);
		}
		// Now strip the name
		location = zipFile.lastIndexOf("\\");

		if (location == -1)
		{
			return (tmp);
		}
		strippedString = zipFile.substring(0, location);

		return (strippedString);
	}

	/**
	 * Returns the token after -d when present, otherwise the volume of the source directory.
	 * Example: source SYS:\PKG and no -d gives SYS:.
	 */
	private String getDestPathFromCommand(String command)
	{
		String tmp = null;

		tmp = getCommandOption(command, "-d");
		if (tmp != null)
		{
			// We have a destination directory
			return (tmp);
		}
		tmp = getSrcPathFromCommand(command);
		tmp = getVolumeName(tmp);	

		return (tmp);
	}

	/**
	 * Returns the first token up to and including its first colon, or null when there is no colon.
	 */
	private String getVolumeName(String command)
	{
		String tmp = null;
		String strippedString = null;
		StringTokenizer toks = null;
		int location = -1;

		if (isEmpty(command))
		{
			return (null);
		}
		tmp = command.trim();
		toks = new StringTokenizer(tmp, " ");
		if (toks.countTokens() == 0)
		{
			return (null);
		}
		tmp = toks.nextToken();
		// Now strip the volume name
		int len = tmp.indexOf(":");

		if (len == -1)
		{
			return (null);
		}
		strippedString = tmp.substring(0, len + 1);

		return (strippedString);
	}

	/**
	 * Case-insensitive search for the option token; the token after it is returned.
	 */
	private String getCommandOption(String command, String option)
	{
		boolean found = false;
		String toke = null;
		StringTokenizer toks = null;
		String tmp = null;
		String strippedString = null;

		if (isEmpty(command))
		{
			return (null);
		}
		tmp = command.trim();
		toks = new StringTokenizer(tmp, " ");
		if (toks.countTokens() == 0)
		{
			return (null);
		}
		// Check each token for the option
		toke = null;
		while (toks.hasMoreTokens())
		{
			if ((toke = toks.nextToken()).equalsIgnoreCase(option))
			{
				// Give next token as the answer
				toke = toks.nextToken();
				return (toke);
			}
		}
		return (null);
	}

	/**
	 * Case-insensitive test for "\UNZIP " anywhere in the command; the backslash and trailing
	 * space are both required.
	 */
	private boolean isUnzipNLM(String command)
	{
		if (isEmpty(command))
		{
			return (false);
		}
		if ((command.toUpperCase()).indexOf("\\UNZIP ") == -1)
		{
			return (false);
		}
		return (true);
	}

	/**
	 * Sets NWSTATUS to "0" when the file named by tokens 0 (directory variable) and 1 (name,
	 * wildcards allowed) exists, and "-1" otherwise. A fifth token names a variable that receives
	 * the found name. Returns 0, 1 for an undefined directory variable, or a syntax error.
	 */
	private int executeCheckFileCommand(ParseData pD)
	{
		String dirName = null;
		String fName = null;
		String retVal = "-1";
		String dVar = null;
		String fVar = null;
		int ret = 0;
		String tmpFileName = null;
		
		// Replace variables starting with the wildcard.
		if (pD.numTokens < 2)
		{
			return (syntaxError(pD));
		}
		dirName = pD.tokens[0];
		fName = pD.tokens[1];
		if (pD.numTokens >= 5)
		{
			fVar = replaceVariablesInString(pD.tokens[4], pD);
			System.out.println("fileVar is: " + fVar);
		}
		// Expansion runs only when both raw tokens are non-empty; otherwise dVar stays null and
		// the next check reports a syntax error.
		if (!isEmpty(dirName) && !isEmpty(fName))
		{
			dVar = replaceVariablesInString(dirName, pD);
			fName = replaceVariablesInString(fName, pD);
		}
		if (isEmpty(fName) || isEmpty(dVar))
		{
			return (syntaxError(pD));
		}
		dirName = getVarValue(dVar);
		if (isEmpty(dirName))
		{
			return (1);
		}
		tmpFileName = cleanDoubleBackSlash(dirName + "\\" + fName);
		PathInfo pInfo = separatePathInformation(tmpFileName);
		if (pInfo == null)
		{
			return (syntaxError(pD));
		}
		try
		{
			if (compileMode == false)
			{
				boolean wCard = wildCards(pInfo.fileName);
				// The remote DOS branch asks NetWareDos with the name as given and does not fill
				// the fifth-token variable.
				if (remoteDOSpath(pInfo.path, dVar))
				{
					if (remoteDOSfileExists(pInfo.path, pInfo.fileName))
					{
						retVal = "0";
					}
				}
				else
				{
					pInfo.path = adjustPathForRemote(pInfo.path);
					FileLocation fl = new FileLocation(pInfo.path);
					fl.validate(true, false);
					statusUpdate(0, "Checking existence of file:", pInfo.path + "\\" + pInfo.fileName);
					String file = null;
					if (wCard)
					{
						file = fileExistsWildCard(fl, pInfo.fileName);
						if (file != null)
						{
							retVal = "0";
						}
					}
					else if (fl.fileExists(pInfo.fileName))
					{
						retVal = "0";
						file = pInfo.fileName;
					}
					// For a wildcard the stored name is the first matching file, not the pattern.
					if (retVal.equals("0") && !isEmpty(fVar))
					{
						setVarValue(fVar, file);
						System.out.println("Setting " + fVar + " to " + file);
					}
				}
			}
		}
		catch (Exception e)
		{
			return (syntaxError(pD));
		}

		System.out.println("Setting NWSTATUS to: " + retVal);
		setVarValue("NWSTATUS", retVal);	
		return (ret);
	}

	/**
	 * Returns the first non-directory entry of fl whose name matches patt, or null. Listing errors
	 * also give null.
	 */
	private String fileExistsWildCard(FileLocation fl, String patt)
	{
		boolean exists = false;
		String tmpName = null;

		if (fl == null || isEmpty(patt))
		{
			return (null);
		}
		try
		{
			Enumeration en = null;
			en = fl.list();
			if (en == null)
			{
				return (null);
			}
			tmpName = null;	
			// Get each file name
			while (en.hasMoreElements())
			{
				tmpName = (String) en.nextElement();	
				if (isEmpty(tmpName))
				{
					continue;
				}
				if (fl.isContainer(tmpName))
				{
					// Don't process directories
					continue;
				}
				if (wildCardMatch(tmpName, patt))
				{
					// The name matches the pattern
					exists = true;
					break;
				}
			}
		}
		catch (Exception e1)
		{
			return (null);
		}

		if (!exists)
		{
			return (null);
		}
		return (tmpName);
	}

	private boolean remoteDOSpath(String path, String varName)
	{
		if (destIsRemote == false)
		{
			// This is not a remote installation
			return (false);
		}
		if (isEmpty(path) || isEmpty(varName))
		{
			return (false);
		}
		if (varName.equalsIgnoreCase("NWSRC"))
		{
			// Source paths are not treated as remote DOS paths
			return (false);
		}
		if (path.startsWith("netware://Servers"))
		{
			// JNDI path
			return (false);
		}
		// A drive letter followed by a colon indicates a DOS path
		if (path.indexOf(":") == 1)
		{
			// Remote DOS path
			return (true);
		}
		return (false);
	}

	/**
	 * False when NetWareDos was never created, which is the case on a local install.
	 */
	private boolean remoteDOSfileExists(String path, String filename)
	{
		if (isEmpty(path) || isEmpty(filename) || netWareDos == null)
		{
			return (false);
		}
		return (netWareDos.doesFileExist(path, filename));
	}

	private boolean remoteDOScreateDir(String path)
	{
		if (isEmpty(path) || netWareDos == null)
		{
			return (false);
		}
		return (netWareDos.remoteDOScreateDir(path));
	}
		
	/**
	* <code>PathInfo</code> class
	*/
	class PathInfo
	{
		/**
		 * path has no trailing separator and is empty when the input held a single name.
		 */
		String path;
		String fileName;
	}

	private PathInfo separatePathInformation(String fullPath)
	{
		int items = 0;
		String jndiSpecifier = null;
		String seperatorChar = "\\";
		int idx = 0;

		if (isEmpty(fullPath))
		{
			return (null);
		}
		if (fullPath.startsWith("netware://Servers/"))
		{
			jndiSpecifier = "netware://";
			int spot = fullPath.indexOf("Servers/");
			fullPath = fullPath.substring(spot);
			seperatorChar = "/";
		}
		else if (fullPath.startsWith("file:/"))
		{
			jndiSpecifier = "file:/";
			idx = jndiSpecifier.length();
			if (fullPath.length() <= idx)
			{
				fullPath = "";
			}
			else
			{
				fullPath = fullPath.substring(idx);	
			}
			seperatorChar = "\\";
		}
		PathInfo pInfo = new PathInfo();
		// Both separators split, so a leading separator is dropped: \X\Y gives path X and name Y.
		StringTokenizer toks = new StringTokenizer(fullPath, "/\\");
		items = toks.countTokens();
		if (items == 0)
		{
			return (null);
		}
		else if (items == 1)
		{
			pInfo.path = "";
			pInfo.fileName = toks.nextToken();
		}
		else
		{
			pInfo.path = "";
			int i = 0;
			for (i = 0; i < items; i++)
			{
				if (i != (items - 1))
				{
					if (i != 0)
					{
						pInfo.path = pInfo.path + seperatorChar + toks.nextToken();
					}
					else
					{
						pInfo.path = pInfo.path + toks.nextToken();
					}
				}
				else
				{
					pInfo.fileName = toks.nextToken();		
				}
			}
		}

		if (jndiSpecifier != null)
		{
			// Put the JNDI specifier back into the path
			pInfo.path = jndiSpecifier + pInfo.path;
		}

		return (pInfo);
	}

	/**
	 * Re-applies ToolKit environment values and defaults, overwriting any script values of those
	 * names, then redoes the NWSRC tree conversion. A failed conversion is only printed.
	 */
	private int executeReadVarFileCommand(ParseData pD)
	{
		setSystemVariables();
		if (checkTreePathCase() == false)
		{
			System.out.println("IlsScripParser.executeReadVarFileCommand:Could not convert JNDI 'Trees' type path.");
		}
	
		return (SUCCESS);
	}

	/**
	 * Token 0 is a variable name used as is, without expansion, and token 1 an optional
	 * subdirectory. Example: NWDST = C:\NWSERVER with DRIVERS gives C:\NWSERVER\DRIVERS. Remote
	 * DOS paths are created through NetWareDos; other paths are validated as a FileLocation with
	 * both flags true.
	 */
	private int executeSetDirCommand(ParseData pD)
	{
		String varName = null;
		String dirName = null;
		String fullPath = null;

		if (pD.numTokens < 2)
		{
			return (syntaxError(pD));
		}
		varName = pD.tokens[0];
		dirName = pD.tokens[1];
		if (isEmpty(varName))
		{
			return (syntaxError(pD));
		}
		// Get the variable and append name passed
		fullPath = getVarValue(varName);
		if (isEmpty(fullPath))
		{
			return (1);
		}
		if (!isEmpty(dirName))
		{
			dirName = replaceVariablesInString(dirName, pD);
			if (isEmpty(dirName))
			{
				return (syntaxError(pD));
			}
			fullPath = fullPath + "\\" + dirName;
		}
		fullPath = cleanDoubleBackSlash(fullPath);
		try
		{
			if (compileMode == false)
			{
				if (remoteDOSpath(fullPath, varName))
				{
					remoteDOScreateDir(fullPath);
				}
				else
				{
					FileLocation fl = new FileLocation(adjustPathForRemote(fullPath));
					fl.validate(true, true);
				}
			}
		}
		catch (Exception e)
		{
			return (1);
		}
		return (SUCCESS);
	}

	/**
	 * Stores into the variable named by token 0 the expanded token 2, mapped by makePathRemote.
	 * Token 1 is not read.
	 */
	private int executeGetPathCommand(ParseData pD)
	{
		String varName = null;
		String srcVar = null;
		String tmp = null;

		if (pD.numTokens < 3)
		{
			return (syntaxError(pD));
		}
		varName = pD.tokens[0];
		srcVar = pD.tokens[2];
		if (isEmpty(varName) || isEmpty(srcVar))
		{
			return (syntaxError(pD));
		}
		srcVar = replaceVariablesInString(srcVar, pD);
		srcVar = cleanDoubleBackSlash(srcVar);
		if (isEmpty(srcVar))
		{
			return (syntaxError(pD));
		}
		// Look up the variables value
		setVarValue(varName, makePathRemote(srcVar));
		return (SUCCESS);
	}

	// For a remote install, maps a volume based path onto the remote destination path
	private String makePathRemote(String path)
	{
		if (destIsRemote == false)
		{
			return (path);
		}
		if (isEmpty(path))
		{
			return (path);
		}
		if (path.startsWith("netware://Servers"))
		{
			// If the path starts with this string, then adjust and return
			return (adjustPathForRemote(path));
		}
		// We assume that all paths must have a colon in them
		if (path.indexOf(":") < 2)
		{
			// There is no colon after a volume name in the path
			return (path);
		}
		String remoteDstPath = dstFileLocation.getPath();
		if (isEmpty(remoteDstPath))
		{
			return (path);
		}
		StringTokenizer toks = new StringTokenizer(path, "/\\:");
		while (toks.hasMoreTokens())
		{
			// Check if destination path ends in a slash
			if (remoteDstPath.endsWith("/"))
			{
				remoteDstPath = remoteDstPath + toks.nextToken();
			}
			else
			{
				remoteDstPath = remoteDstPath + "/" + toks.nextToken();
			}
		}

		return (remoteDstPath);
	}

	/**
	 * Tokens have been through processToken but not %{} expansion; the value is stored exactly as
	 * given.
	 */
	private int executeValueSetCommand(ParseData pD)
	{
		String varName = null;
		String varValue = null;

		if (pD.numTokens < 2)
		{
			return (syntaxError(pD));
		}
		varName = pD.tokens[0];	
		varValue = pD.tokens[1];
		if (isEmpty(varName) || isEmpty(varValue))
		{
			return (syntaxError(pD));
		}
		setVarValue(varName, varValue);	

		return (SUCCESS);
	}

	/**
	 * Adds the integer token 1 to the variable's current integer value. Example: X = "3" with "4"
	 * stores "7". An undefined variable returns 1, and a non-numeric value is a syntax error.
	 */
	private int executeValueAddCommand(ParseData pD)
	{
		String varName = null;
		String varAdd = null;
		String varValue = null;

		if (pD.numTokens < 2)
		{
			return (syntaxError(pD));
		}
		varName = pD.tokens[0];	
		varAdd = pD.tokens[1];	
		if (isEmpty(varName) || isEmpty(varAdd))
		{
			return (syntaxError(pD));
		}
		varValue = getVarValue(varName);	
		if (isEmpty(varValue))
		{
			return (1);
		}
		Integer toAdd = null;	
		Integer currentValue = null;	
		try
		{
			toAdd = new Integer(varAdd);
			currentValue = new Integer(varValue);
		}
		catch (Exception e)
		{
			return (syntaxError(pD));
		}
		// Convert to integers and perform the addition
		int toAddInt = toAdd.intValue();
		int currentValueInt = currentValue.intValue();

		varValue = String.valueOf(toAddInt + currentValueInt);
		setVarValue(varName, varValue);	

		return (SUCCESS);
	}

	/**
	 * Compares tokens 0 and 1 as upper-cased strings with compareTo and jumps to the label in
	 * token 2 when the verb's relation holds. The comparison is by character, so "10" is less than
	 * "9".
	 */
	private int executeSGotoConditional(ParseData pD)
	{
		String varValue1 = null;
		String varValue2 = null;
		String label = null;
		boolean found = false;
		int siz = 0;
		int location = -1;

		siz = pD.numTokens;
		if (siz < 3)
		{
			return (syntaxError(pD));
		}
		// Get the label
		varValue1 = replaceVariablesInString(pD.tokens[0], pD);
		varValue2 = replaceVariablesInString(pD.tokens[1], pD);
		label = replaceVariablesInString(pD.tokens[2], pD);
		if (isEmpty(label) || isEmpty(varValue1) || isEmpty(varValue2))
		{
			return (syntaxError(pD));
		}
		varValue1 = varValue1.toUpperCase();
		varValue2 = varValue2.toUpperCase();
		switch (pD.verb)
		{
		case SGOTO_IF_EQUAL:
			if (varValue1.compareTo(varValue2) == 0)
			{
				found = true;
			}
			break;
		case SGOTO_IF_NOT_EQUAL:
			if (varValue1.compareTo(varValue2) != 0)
			{
				found = true;
			}
			break;
		case SGOTO_IF_GREATER:
			if (varValue1.compareTo(varValue2) > 0)
			{
				found = true;
			}
			break;
		case SGOTO_IF_LESS:
			if (varValue1.compareTo(varValue2) < 0)
			{
				found = true;
			}
			break;
		case SGOTO_IF_GREATER_EQUAL:
			if (varValue1.compareTo(varValue2) >= 0)
			{
				found = true;
			}
			break;
		case SGOTO_IF_LS_EQUAL:
			if (varValue1.compareTo(varValue2) <= 0)
			{
				found = true;
			}
			break;
		}
		int retVal = SUCCESS;
		// Now, perform the goto if the values were true
		if (found)
		{
			retVal = doLabelSearch(label, pD);
		}
		return (retVal);
	}

	/**
	 * Same as the string form, but both values must parse as int; here "10" is greater than "9".
	 * Non-integers are a syntax error.
	 */
	private int executeGotoConditional(ParseData pD)
	{
		String varValueString1 = null;
		String varValueString2 = null;
		String label = null;
		boolean found = false;
		int siz = 0;
		int location = -1;

		siz = pD.numTokens;
		if (siz < 3)
		{
			return (syntaxError(pD));
		}
		// Get the label
		varValueString1 = replaceVariablesInString(pD.tokens[0], pD);
		varValueString2 = replaceVariablesInString(pD.tokens[1], pD);
		label = replaceVariablesInString(pD.tokens[2], pD);
		if (isEmpty(label) || isEmpty(varValueString1) || isEmpty(varValueString2))
		{
			return (syntaxError(pD));
		}
		// Convert the values to integers to test them
		int intValue1 = -1;
		int intValue2 = -1;
		try
		{
			Integer number1 = new Integer(varValueString1);
			Integer number2 = new Integer(varValueString2);
			intValue1 = number1.intValue();
			intValue2 = number2.intValue();
		}
		catch (Exception e)
		{
			return (syntaxError(pD));
		}
		switch (pD.verb)
		{
		case GOTO_IF_EQUAL:
			if (intValue1 == intValue2)
			{
				found = true;
			}
			break;
		case GOTO_IF_LESS:
			if (intValue1 < intValue2)
			{
				found = true;
			}
			break;
		case GOTO_IF_NOT_EQUAL:
			if (intValue1 != intValue2)
			{
				found = true;
			}
			break;
		case GOTO_IF_LS_EQUAL:
			if (intValue1 <= intValue2)
			{
				found = true;
			}
			break;
		case GOTO_IF_GREATER:
			if (intValue1 > intValue2)
			{
				found = true;
			}
			break;
		case GOTO_IF_GREATER_EQUAL:
			if (intValue1 >= intValue2)
			{
				found = true;
			}
			break;
		}
		int retVal = SUCCESS;
		if (found)
		{
			retVal = doLabelSearch(label, pD);
		}
		return (retVal);
	}

	/**
	 * Waits the given seconds, capped at 60; there is no lower bound. Compile mode skips the wait.
	 */
	private int executeDelayCommand(ParseData pD)
	{
		String seconds= null;
		int siz = 0;
		int location = -1;

		siz = pD.numTokens;
		if (siz < 1)
		{
			return (syntaxError(pD));
		}
		// Get the time string
		seconds = pD.tokens[0];
		if (isEmpty(seconds))
		{
			return (syntaxError(pD));
		}
		int timeinSeconds = 0;
		Integer intSec = null;
		try
		{
			intSec = new Integer(seconds);
		}
		catch (Exception ex)
		{				
			return (syntaxError(pD));
		}
		if (intSec != null)
		{
			// Convert the delay time to milliseconds
			timeinSeconds = intSec.intValue();	
			int delayMS = timeinSeconds * 1000;	
			//Make sure the script doesn't wait for more than 1 minute
			if (delayMS > 60000)
			{
				delayMS = 60000;
			}
			// Wait for delay seconds specified in script;
			if (compileMode == false)
			{
				Util.delay(delayMS);
			}
		}
		return (SUCCESS);
	}

	/**
	 * Stores in the variable named by token 2 the case-insensitive position of token 1 within
	 * token 0, or "-1". Example: "SYS:\SYSTEM" and "system" give "5".
	 */
	private int executeIsSubstringCommand(ParseData pD)
	{
		String string = null;
		String substring = null;
		String varName = null;
		String value = null;
		int ret = -1;

		if (pD.numTokens < 3)
		{
			return (syntaxError(pD));
		}
		string = pD.tokens[0];
		substring = pD.tokens[1];
		varName = pD.tokens[2];	
		string = replaceVariablesInString(string, pD);
		substring = replaceVariablesInString(substring, pD);
		varName = replaceVariablesInString(varName, pD);
		// Null here means an undefined %{} variable or a blank token.
		if (string == null || substring == null || isEmpty(varName))
		{
			return (syntaxError(pD));
		}
		ret = (string.toUpperCase()).indexOf(substring.toUpperCase());
		if (ret == -1)
		{
			value = "-1";
		}
		else
		{
			value = String.valueOf(ret);
		}
		setVarValue(varName, value);

		return (SUCCESS);
	}

	/**
	 * Needs 13 tokens: 0 condition, 1 resolve mode, 2 description flag, 3 create-dir flag, 4
	 * info/message flag, 5 source variable, 6 source subpath, 9 destination variable, 10
	 * destination subpath, and an optional 13 append flag. Tokens 7, 8, 11 and 12 are not read.
	 */
	private int executeCopyFileCommand(ParseData pD)
	{
		String conditionalCopy = null;
		String resolvePathToCD = null;
		String descriptionWhileCopying = null;
		String createDir = null;
		String infoOrMessage = null;
		String sourceVar = null;
		String sourceDir = null;
		String sourceSubDir = null;
		String extractZips = null;
		String appendFlag = null;
		String destinationVar = null;
		String destinationDir = null;
		String destinationSubDir = null;
		String overwriteOption = null;
		String retValue = null;
		int siz = 0;
		int retCode = SUCCESS;

		// Make sure that we have all parameters
		siz = pD.numTokens;
		if (siz < 13)
		{
			return (syntaxError(pD));
		}

		// Get the conditional copy flag
		conditionalCopy = replaceVariablesInString(pD.tokens[0], pD);
		if (isEmpty(conditionalCopy))
		{
			return (syntaxError(pD));
		}
		// Get the resolve paths flag
		resolvePathToCD = replaceVariablesInString(pD.tokens[1], pD);
		if (isEmpty(resolvePathToCD))
		{
			return (syntaxError(pD));
		}
		// Condition "2" is valid only with resolve mode "0", the unzip form.
		if (conditionalCopy.equals("2") && !resolvePathToCD.equals("0"))
		{
			return (syntaxError(pD));
		}
		// Get the Description value
		descriptionWhileCopying = replaceVariablesInString(pD.tokens[2], pD);
		if (isEmpty(descriptionWhileCopying))
		{
			return (syntaxError(pD));
		}
		// Get the Create directory while copying flag
		createDir = replaceVariablesInString(pD.tokens[3], pD);
		if (isEmpty(createDir))
		{
			return (syntaxError(pD));
		}
		// Get the info/message flag
		infoOrMessage = replaceVariablesInString(pD.tokens[4], pD);
		if (isEmpty(infoOrMessage))
		{
			return (syntaxError(pD));
		}
		// Get the source Dir Name
		sourceVar = replaceVariablesInString(pD.tokens[5], pD);
		if (isEmpty(sourceVar))
		{
			return (syntaxError(pD));
		}
		sourceVar = getVarValue(sourceVar);
		sourceVar = cleanDoubleBackSlash(sourceVar);
		if (isEmpty(sourceVar))
		{
			return (1);
		}
		// Get the source sub dir
		sourceSubDir = pD.tokens[6];
		if (isEmpty(sourceSubDir))
		{
			sourceSubDir = null;
		}
		else
		{
			sourceSubDir = replaceVariablesInString(sourceSubDir, pD);
			sourceSubDir = cleanDoubleBackSlash(sourceSubDir);
			if (isEmpty(sourceSubDir))
			{
				return (syntaxError(pD));
			}
		}
		// Get the destination dir
		destinationVar = replaceVariablesInString(pD.tokens[9], pD);
		if (isEmpty(destinationVar))
		{
			return (syntaxError(pD));
		}
		destinationVar = getVarValue(destinationVar);
		destinationVar = cleanDoubleBackSlash(destinationVar);
		if (isEmpty(destinationVar))
		{
			return (1);
		}
		// Get the destination sub dir
		destinationSubDir = pD.tokens[10];
		if (isEmpty(destinationSubDir))
		{
			destinationSubDir = null;
		}
		else
		{
			destinationSubDir= replaceVariablesInString(pD.tokens[10], pD);
			destinationSubDir= cleanDoubleBackSlash(destinationSubDir);
			if (isEmpty(destinationSubDir))
			{
				return (syntaxError(pD));
			}
		}
		// Get the append flag
		appendFlag = null;
		// The append flag is used as read, without %{} expansion, and defaults to "0".
		if (siz > 13)
		{
			appendFlag = pD.tokens[13];
		}
		else
		{
			appendFlag = "0";	
		}

		// Now execute the copy
		retCode = SUCCESS;
		// Condition "2" unzips. Resolve mode "0" or "2" copies a file, and any other mode copies a
		// directory tree.
		if (conditionalCopy.equals("2") && resolvePathToCD.equals("0"))
		{
			// The CopyFile flags are passed on positionally: the description flag becomes the
			// error flag, createDir the attribute mode, infoOrMessage the attribute value and the
			// append flag the overwrite bits.
			retCode = extractZips(sourceVar, sourceSubDir, destinationVar, destinationSubDir, descriptionWhileCopying, createDir, infoOrMessage, appendFlag, pD);
		}
		else if (resolvePathToCD.equals("0") || resolvePathToCD.equals("2"))
		{
			retCode = copyFiles(resolvePathToCD, descriptionWhileCopying, createDir, infoOrMessage, sourceVar, sourceSubDir, destinationVar, destinationSubDir, appendFlag, pD);
		}
		else
		{
			retCode = copyDirs(conditionalCopy, resolvePathToCD, descriptionWhileCopying, createDir, infoOrMessage, sourceVar, sourceSubDir, destinationVar, destinationSubDir, appendFlag, pD);
		}

		return (retCode);
	}

	// Handles unzip operations
	private int extractZips(String sVar, String sDir, String dVar, String dDir, String error, String attrMode, String attrValue, String copyBits, ParseData pD)
	{
		// The source subpath must end in the zip name, which separatePathInformation splits off.
		// The destination is used whole as a directory.
		String remainderStr= null;
		String sPath = null;
		String dPath = null;
	
		remainderStr = sVar;
		if (sDir != null)
		{
			remainderStr = remainderStr + "\\" + sDir;
		}
		sPath = cleanDoubleBackSlash(remainderStr);
		remainderStr = dVar;
		if (dDir != null)
		{
			remainderStr = remainderStr + "\\" + dDir;
		}
		dPath = cleanDoubleBackSlash(remainderStr);
		String sourcePath = null;	
		String zipFile = null;	
		PathInfo pInfo = separatePathInformation(sPath);
		if (pInfo == null)
		{
			return (syntaxError(pD));
		}
		sourcePath = pInfo.path;
		zipFile = pInfo.fileName;
		if (isEmpty(sourcePath) || isEmpty(zipFile) || isEmpty(dPath))
		{
			return (syntaxError(pD));
		}
		return (processUnzipCommand(null, pD, true, zipFile, sourcePath, dPath, error, attrMode, attrValue, copyBits));
	}

	// This performs all of the file copies
	private int copyFiles(String resolvePathToCD, String descriptionWhileCopying, String createDir, String infoOrMessage, String sourceVar, String sourceSubDir, String destinationVar, String destinationSubDir, String appendFlag, ParseData pD)
	{
		// Copies one file or wildcard set, trying speed copy first when allowed. A copy result of
		// 4 triggers a retry prompt and a repeat.
		String sourceString = null;
		String destinationString = null;
		String srcPath = null;
		String dPath = null;
		String sFileName = null;
		String dFileName = null;
		boolean remoteSrc = false;	
		boolean remoteDst = false;	

		sourceString = sourceVar;
		if (sourceSubDir != null)
		{
			sourceString = sourceString + "\\" + sourceSubDir;
		}
		sourceString = cleanDoubleBackSlash(sourceString);
		destinationString = destinationVar;
		if (destinationSubDir != null)
		{
			destinationString = destinationString + "\\" + destinationSubDir;
		}
		destinationString = cleanDoubleBackSlash(destinationString);
		PathInfo sPInfo = null;
		PathInfo dPInfo = null;
		
		sPInfo = separatePathInformation(sourceString);
		if (sPInfo == null)
		{
			return (syntaxError(pD));
		}
		// Mode "0" uses the destination as a directory and keeps the source name. Example:
		// SYS:\PKG\A.NLM to SYS:\SYSTEM copies A.NLM into SYS:\SYSTEM.
		if (resolvePathToCD.equals("0"))
		{
			// File copy
			srcPath = sPInfo.path;
			sFileName = sPInfo.fileName;
			dPath = destinationString;
			dFileName = sFileName;
		}
		else
		{
			// Directory copy
			srcPath = sPInfo.path;
			sFileName = sPInfo.fileName;
			dPInfo = separatePathInformation(destinationString);
			if (dPInfo == null)
			{
				return (syntaxError(pD));
			}
			dPath = dPInfo.path;
			dFileName = dPInfo.fileName;
		}
		// Check for required parameters
		if (isEmpty(srcPath) || isEmpty(sFileName) || isEmpty(dPath) || isEmpty(dFileName))
		{
			return (syntaxError(pD));
		}

		if (remoteDOSpath(srcPath, pD.tokens[5]))
		{
			remoteSrc = true;
		}
		if (remoteDOSpath(dPath, pD.tokens[9]))
		{
			remoteDst = true;
		}
		// Create the destination directory if it is remote and speed copy is not used
		boolean spc = false;
		// Speed copy is decided once per call; when it is off, a remote DOS destination directory
		// is created here first.
		spc = Util.evaluateSpeedCopy(useSpeedCopy, srcFileLocation, dstFileLocation, remoteSrc, remoteDst);
		if (spc == false && remoteDst == true)
		{
			netWareDos.remoteDOScreateDir(dPath);
		}
		
		int ret = SUCCESS;
		// Get the overwrite condition bits
		int conditionalCopyBits = getConditionalCopyBits(appendFlag);
		CopyEngine cEngine = new CopyEngine();
		// The description flag "0" makes missing files skippable, and below it also makes a copy
		// result of 3 non-fatal.
		if (descriptionWhileCopying.equals("0"))
		{
			// Missing files are skipped
			cEngine.setSkipMissingFiles(true);
		}
		else
		{
			cEngine.setSkipMissingFiles(false);
		}
		while (true)
		{
			if (compileMode == true)
			{
				return (SUCCESS);
			}
			// errorMode is static, so after one speed-copy failure every later copy goes straight
			// to CopyEngine.
			if (errorMode == false && spc == true)
			{
				System.out.println("IlsScriptParser.copyFiles:The speedcopy condition has been met.");
				DirectoryFileGroup dFile = new DirectoryFileGroup();
				if (dFile != null)
				{
					boolean wCardsSrc = wildCards(sFileName);
					ret = dFile.ilsFileSpeedCopy(Util.buildNJCLServerToServerSourcePath(srcFileLocation), dstFileLocation, sFileName, dFileName, adjustPathForRemote(srcPath), adjustPathForRemote(dPath), conditionalCopyBits, descriptionWhileCopying, createDir, infoOrMessage, remoteSrc, remoteDst, remoteDestinationServer, wCardsSrc, statusBar);
					// 0 and 1 are returned as is, so a cancel inside speed copy reaches parse as
					// an error.
					if (ret == 0 || ret == 1)
					{
						// If there was no error or the error was a cancel, just return.
						return (ret);
					}
					errorMode = true;	// Turn on error mode
					ret = SUCCESS;
					System.out.println("IlsScriptParser.copyFiles:We are falling through to normal copy after speed copy error.");
				}	
			}
			if (!resolvePathToCD.equals("0"))
			{
				// This is a directory copy; Don't check for wildcard
				ret = cEngine.copy(sFileName, dFileName, adjustPathForRemote(srcPath), adjustPathForRemote(dPath), conditionalCopyBits, descriptionWhileCopying, createDir, infoOrMessage, statusBar, remoteSrc, remoteDst, netWareDos);
			}
			else if (wildCards(sFileName))
			{
				// Handles wildcard file names
				ret = handleWildCardCopy(cEngine, sFileName, adjustPathForRemote(srcPath), adjustPathForRemote(dPath), conditionalCopyBits, descriptionWhileCopying, createDir, infoOrMessage, remoteSrc, remoteDst);	
			}
			else
			{
				// Operate on the name as is
				ret = cEngine.copy(sFileName, dFileName, adjustPathForRemote(srcPath), adjustPathForRemote(dPath), conditionalCopyBits, descriptionWhileCopying, createDir, infoOrMessage, statusBar, remoteSrc, remoteDst, netWareDos);	
			}
			// Any result other than 4 leaves the loop; a 3 that is not excused is returned to
			// parse.
			if (ret != 4)
			{
				if (ret == 3)
				{
					// A failed copy is not fatal when missing files are skipped
					if (descriptionWhileCopying.equals("0"))
					{
						ret = SUCCESS;
					}
				}
				break;
			}
			// SKIP logs and continues the script, CANCEL returns 1, and any other answer repeats
			// the copy.
			ret = doRetry(cEngine, sFileName, srcPath, dFileName, dPath);	
			if (ret == RetryPrompter.SKIP)
			{
				processLog(myGetMessage("FileGroup.ProcessCancelled", scriptFileName), 1);
				// Do not cancel install if user cancels
				ret = SUCCESS;
				break;
			}
			else if (ret == RetryPrompter.CANCEL)
			{
				return (1);
			}
			// Otherwise repeat the copy
		}

		return (ret);
	}

	private String adjustPathForRemote(String path)
	{
		if (path.startsWith("netware://"))
		{
			// JNDI paths use forward slashes
			path = path.replace('\\', '/');
		}
		return (path);
	}

	/**
	 * Copies a directory tree through DirectoryFileGroup.scriptFileGroupCopy. Local ends are
	 * validated as FileLocations, and a remote DOS destination is created unless speed copy
	 * applies. Exceptions return 1.
	 */
	private int copyDirs(String conditionalCopy, String resolvePathToCD, String descriptionWhileCopying, String createDir, String infoOrMessage, String sourceVar, String sourceSubDir, String destinationVar, String destinationSubDir, String appendFlag, ParseData pD)
	{
		String sPath = null;
		String dPath = null;
		String remainderStr = null;
		String path = null;
		boolean remoteSrc = false;	
		boolean remoteDst = false;	

		remainderStr = sourceVar;
		if (sourceSubDir != null)
		{
			remainderStr = remainderStr + "\\" + sourceSubDir;
		}
		sPath = cleanDoubleBackSlash(remainderStr);
		remainderStr = destinationVar;
		if (destinationSubDir != null)
		{
			remainderStr = remainderStr + "\\" + destinationSubDir;
		}
		dPath = cleanDoubleBackSlash(remainderStr);
		if (isEmpty(sPath) || isEmpty(dPath))
		{
			return (syntaxError(pD));
		}

		if (remoteDOSpath(sPath, pD.tokens[5]))
		{
			remoteSrc = true;
		}
		if (remoteDOSpath(dPath, pD.tokens[9]))
		{
			remoteDst = true;
		}
		int ret = SUCCESS;
		int conditionalCopyBits = getConditionalCopyBits(appendFlag);
		try
		{
			if (compileMode == true)
			{
				return (SUCCESS);
			}
			DirectoryFileGroup dFile = new DirectoryFileGroup();
			if (dFile == null)
			{
				return (syntaxError(pD));
			}
			FileLocation fl = null;
			// This local shadows the field of the same name and stays null for a remote DOS
			// destination.
			FileLocation dstFileLocation = null;
			// Try to open the source path
			if (remoteSrc == false)
			{
				fl = new FileLocation(adjustPathForRemote(sPath));
				fl.validate(true, false);
			}
			// Make sure the new dir exists
			if (remoteDst == false)
			{
				dstFileLocation = new FileLocation(adjustPathForRemote(dPath));
				dstFileLocation.validate(true, true);
			}
			else
			{
				// It is a remote copy; Create the directory unless speed copy is used
				boolean spc = Util.evaluateSpeedCopy(dFile.getUseSpeedCopy(), fl, dstFileLocation, remoteSrc, remoteDst);
				if (spc == false)
				{
					netWareDos.remoteDOScreateDir(dPath);
				}
			}
			ret = dFile.scriptFileGroupCopy(fl, dstFileLocation, conditionalCopyBits, conditionalCopy, descriptionWhileCopying, createDir, infoOrMessage, statusBar, sPath, dPath, remoteSrc, remoteDst, remoteDestinationServer, netWareDos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = 1;
		}

		return (ret);
	}

	/**
	 * Copies each non-directory entry of srcPath that matches sFileName under its own name,
	 * stopping at the first failure. An empty listing, unless missing files are allowed, and any
	 * exception, including a null listing, return 4 so the caller offers a retry.
	 */
	private int handleWildCardCopy(CopyEngine cEngine, String sFileName, String srcPath, String dstPath, int conditionalCopyBits, String descriptionWhileCopying, String createDir, String infoOrMessage, boolean remoteSrc, boolean remoteDst)
	{
		int ret = SUCCESS;
		// We must first build a list of names of files that match the wildcard
		Enumeration pattFiles = null;
		try
		{
			FileLocation fl = null;
			if (remoteSrc == false)
			{
				fl = new FileLocation(srcPath);
				fl.validate(true, false);
				// Now get all the file names
				pattFiles = fl.list();
			}
			else
			{
				pattFiles = remoteDOSList(srcPath);
			}

			if (!pattFiles.hasMoreElements() && !descriptionWhileCopying.equals("0"))
			{
				// No files to process; report it so the caller can offer a retry
				return(4);
			}
			String name = null;
			boolean isDir = false;
			while (pattFiles.hasMoreElements())
			{
				name = (String) pattFiles.nextElement();
				if (isEmpty(name))
				{
					continue;
				}
				if (remoteSrc == false)
				{
					isDir = fl.isContainer(name);
				}
				else
				{
					isDir = remoteDOSIsContainer(srcPath + "\\" + name);
				}
				if (isDir)
				{
					continue;
				}
				if (wildCardMatch(name, sFileName))
				{
					// Use name as is for both source and destination
					ret = cEngine.copy(name, name, srcPath, dstPath, conditionalCopyBits, descriptionWhileCopying, createDir, infoOrMessage, statusBar, remoteSrc, remoteDst, netWareDos);
					if (ret == 3)
					{
						// A failed copy is not fatal when missing files are skipped
						if (descriptionWhileCopying.equals("0"))
						{
							ret = SUCCESS;
						}
					}
					if (ret != SUCCESS)
					{
						break;
					}
				}
			}
		}
		catch (Exception e1)
		{
			ret = 4;
		}

		return (ret);
	}

	/**
	 * Builds the retry prompt from CopyEngine's state: each known state from -7 to 6 adds its
	 * message after the generic copy error. It returns the prompter's answer.
	 */
	private int doRetry(CopyEngine cEngine, String sourceFileName, String sourcePath, String destinationFileName, String destinationPath)
	{
		String msg = null;
		String fullSrcPath = cleanDoubleBackSlash(sourcePath + "\\" + sourceFileName);
		String fullDstPath = cleanDoubleBackSlash(destinationPath + "\\" + destinationFileName);
	
		System.out.println("IlsScriptParser.doRetry:srcFile=" + sourceFileName + " srcPath=" + sourcePath + " dstFile=" + destinationFileName + " dstPath=" + destinationPath);
		String err = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath);
		switch (cEngine.getState())
		{
			case -7:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.InvalidParameter");
				break;
			case -6:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.SourceValidateError");
				break;
			case -5:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.DestinationValidateError");
				break;
			case -4:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.SourceOpenError");
				break;
			case -3:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.SourceOpenException");
				break;
			case -2:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.SourceDateTimeError");
				break;
			case -1:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.SourceAttributesError");
				break;
			case 0:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath);
				break;
			case 1:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.SourceFileInputStreamError");
				break;
			case 2:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.DestFileOutputStreamError");
				break;
			case 3:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.SourceReadError");
				break;
			case 4:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.DestWriteError");
				break;
			case 5:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.SourceCloseError");
				break;
			case 6:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath) + " " + myGetMessage("FileGroup.DestCloseError");
				break;
			default:
				msg = myGetMessage("FileGroup.ScriptCopyError", fullSrcPath, fullDstPath);
				break;
		}
		msg = msg + " " + myGetMessage("FileGroup.ScriptRetry");
		int ret = retryPrompter.prompt(msg);
		return (ret);
	}

	/**
	 * Parses the overwrite selector. Blank, non-numeric and out-of-range values give 0. Example:
	 * "7" gives 7, "12" gives 0.
	 */
	private int getConditionalCopyBits(String val)
	{
		int intVal = 0;
		Integer intVar = null;
	
		if (isEmpty(val))
		{
			// Default to always
			return (intVal);
		}
		try
		{
			intVar = new Integer(val);
			if (intVar != null)
			{
				intVal = intVar.intValue();	
				if (intVal < 0 || intVal > 9)
				{
					intVal = 0;
				}
			}
		}
		catch (Exception e)
		{
		}
		return (intVal);
	}

	/**
	 * Token 0, after expansion, "1" means remove a directory tree. Token 1 names the variable
	 * holding the base path, and optional token 2 is a subpath. Otherwise a directory is removed
	 * without its tree, and anything else is deleted as a file or wildcard set.
	 */
	private int executeEraseCommand(ParseData pD)
	{
		String destinationVar = null;
		String destinationSubDir = null;
		int ret = SUCCESS;
	
		if (pD.numTokens < 2)
		{
			return (syntaxError(pD));
		}
		destinationVar = pD.tokens[0];
		destinationSubDir = pD.tokens[1];
		destinationVar = replaceVariablesInString(destinationVar, pD);
		destinationSubDir = replaceVariablesInString(destinationSubDir, pD);
		if (isEmpty(destinationVar) || isEmpty(destinationSubDir))
		{
			return (syntaxError(pD));
		}
		// Get the optional parameter if passed
		String optional = null;
		if (pD.numTokens > 2)
		{
			optional = pD.tokens[2];
		}
		optional = replaceVariablesInString(optional, pD);
		if (destinationVar.equals("1"))
		{
			// This is a remove directory with tree operation
			ret = deleteDir(destinationSubDir, optional, pD, true);
		}
		else if (isDir(destinationSubDir, optional, pD))
		{
			// Delete this directory. It is either empty or has no subdirectories
			ret = deleteDir(destinationSubDir, optional, pD, false);
		}
		else
		{
			// This is a file or directory wildcard delete
			ret = deleteFile(destinationSubDir, optional, pD);
		}

		return (ret);
	}

	// Delete an empty directory or the directory and it's contents
	private int deleteDir(String var, String value, ParseData pD, boolean withTree)
	{
		// Builds the path from the variable's value plus the subpath and hands it to DeleteDir.
		// Errors are printed and ignored, so only an undefined variable returns 1.
		String remoteDstPath = null;
		String remainderStr = null;

		remainderStr = getVarValue(var);
		if (isEmpty(remainderStr))
		{
			return (1);
		}
		if (value != null && !value.equals(""))
		{
			remainderStr = remainderStr + "\\" + value;
		}
		remoteDstPath = cleanDoubleBackSlash(remainderStr);
		remoteDstPath = adjustPathForRemote(remoteDstPath);
		boolean remoteDOS = false;
		if (remoteDOSpath(remoteDstPath, pD.tokens[1]))
		{
			remoteDOS = true;
		}
		
		try
		{
			String rDrive = null;
			if (remoteDOS == false)
			{
				rDrive = null;
			}
			else
			{
				rDrive = remoteDestinationServer;
			}
			if (compileMode == false)
			{
				statusUpdate(0, myGetMessage("FileGroup.DeletingDir"), remoteDstPath);
				new DeleteDir(remoteDstPath, withTree, rDrive, remoteDOS);
			}
		}
		catch (Exception e)
		{
			// Ignore exceptions because we could be removing directories
			// that may not exist.
			e.printStackTrace();
		}

		return (SUCCESS);
	}

	private int deleteFile(String var, String value, ParseData pD)
	{
		// Deletes one file, or every non-directory match of a wildcard name, in the directory of
		// the built path. Exceptions are printed and ignored, so a missing file does not stop the
		// script.
		String rSDrive = null;
		String dPath = null;
		String remainderStr = null;
		String fFileName = null;
		String remoteDstPath = null;
		boolean remoteDOS = false;
		
		remainderStr = getVarValue(var);
		if (isEmpty(remainderStr))
		{
			return (1);
		}
		if (value != null && !value.equals(""))
		{
			remainderStr = remainderStr + "\\" + value;
		}
		remoteDstPath = cleanDoubleBackSlash(remainderStr);
		remoteDstPath = adjustPathForRemote(remoteDstPath);
		PathInfo dPInfo = separatePathInformation(remoteDstPath);
		if (dPInfo == null)
		{
			return (syntaxError(pD));
		}
		dPath = dPInfo.path;
		fFileName = dPInfo.fileName;
		if (isEmpty(fFileName))
		{
			return (syntaxError(pD));
		}
	
		try
		{
			if (compileMode == false)
			{
				FileLocation fl = null;	

				if (remoteDOSpath(dPInfo.path, pD.tokens[1]))
				{
					remoteDOS = true;
				}
				else
				{
					fl = new FileLocation(dPath);
					fl.validate(true, false);
				}

				if (wildCards(fFileName) == true)
				{
					Enumeration fList = null;
					if (remoteDOS == false)
					{
						fList = fl.list();
					}
					else
					{
						fList = remoteDOSList(dPath);
					}
					if (fList == null)
					{
						return (SUCCESS);
					}
					String name = null;
					while (fList.hasMoreElements())
					{
						name = (String) fList.nextElement();
						if (isEmpty(name))
						{
							continue;
						}
						// Skip directories
						boolean bDir = false;
						if (remoteDOS == false)
						{
							bDir = fl.isContainer(name);
						}
						else
						{
							bDir = remoteDOSIsContainer(dPath + "\\" + name);
						}
						if (bDir)
						{
							continue;
						}
						if (wildCardMatch(name, fFileName))
						{ 
							// The status text shows the pattern, not the name being deleted.
							statusUpdate(0, myGetMessage("FileGroup.DeletingFile"), dPath + dstPathSeparator + fFileName);
							if (remoteDOS == false)
							{
								fl.unlink(name);
							}
							else
							{
								remoteDOSUnlinkFile(dPath + "\\" + name);
							}
						}
					}
					// All files were processed
					fList = null;
					return (SUCCESS);
				}
				// Unlink the file
				statusUpdate(0, myGetMessage("FileGroup.DeletingFile"), dPath + dstPathSeparator + fFileName);
				if (remoteDOS == false)
				{
					fl.unlink(fFileName);
				}
				else
				{
					remoteDOSUnlinkFile(dPath + "\\" + fFileName);
				}
			}
		}
		catch (Exception e)
		{
			// Ignore exceptions because we could be removing files
			// that may not be there.
			e.printStackTrace();
		}

		return (SUCCESS);
	}

	/**
	 * True only when the built path is a directory. Errors, compile mode and an undefined variable
	 * all give false, which sends executeEraseCommand to deleteFile.
	 */
	private boolean isDir(String var, String value, ParseData pD)
	{
		String rSDrive = null;
		String dPath = null;
		String remainderStr = null;
		String fFileName = null;
		boolean remoteDOS = false;
		
		remainderStr = getVarValue(var);
		if (isEmpty(remainderStr))
		{
			return (false);
		}
		if (value != null && !value.equals(""))
		{
			remainderStr = remainderStr + "\\" + value;
		}
		String dirPath = cleanDoubleBackSlash(remainderStr);
		dirPath = adjustPathForRemote(dirPath);
	
		try
		{
			FileLocation fl = null;	
			if (compileMode == false)
			{
				if (remoteDOSpath(dirPath, pD.tokens[1]))
				{
					remoteDOS = true;
				}
				else
				{
					fl = new FileLocation(dirPath);
					fl.validate(true, false);
				}
		
				if (remoteDOS == false)
				{
					return (fl.isContainer());
				}
				else
				{
					return (remoteDOSIsContainer(dirPath));
				}
			}
		}
		catch (Exception e)
		{
			return (false);
		}

		return (false);
	}

	/**
	 * Always returns true; NetWareDos's own result is not reported.
	 */
	private boolean remoteDOSUnlinkFile(String path)
	{
		if (isEmpty(path) || netWareDos == null)
		{
			return (true);
		}
		netWareDos.remoteDOSUnlinkFile(path);
		return (true);
	}

	private boolean remoteDOSIsContainer(String path)
	{
		if (isEmpty(path) || netWareDos == null)
		{
			return (false);
		}
		return (netWareDos.remoteDOSIsContainer(path));
	}

	private Enumeration remoteDOSList(String path)
	{
		if (isEmpty(path) || netWareDos == null)
		{
			return (null);
		}
		return (netWareDos.remoteDOSList(path));
	}

	/**
	 * Adds ".*" to an extensionless pattern. A source without a dot gives null, which
	 * wildCardMatch treats as no match.
	 */
	private String normalizePatternToSource(String source, String patt)
	{
		if (source.indexOf(".") == -1)
		{
			System.out.println("IlsScriptParser.normalizePatternToSource:source had no '.' character: " + source);
			return (null);
		}
		// source has an extension
		if (patt.indexOf(".") == -1)
		{
			// The file pattern has no extension
			patt = patt + ".*";
		}
		// return the pattern
		return (patt);
	}

	/**
	 * Case-insensitive DOS-style match. Example: FOO.NLM against F*: the pattern becomes F*.*,
	 * getPatternArray yields F*?.???, and every source character meets an equal character, '*' or
	 * '?', so it matches.
	 */
	private boolean wildCardMatch(String source, String patt)
	{
		if (patt.indexOf(".") == -1)
		{
			// A pattern without an extension matches any extension
			patt = patt + ".*";
		}
		if (patt.equals("*") || patt.equals("*.*"))
		{
			// All names are a match
			return (true);
		}
		// convert both to uppercase for matching
		source = source.toUpperCase();
		patt = patt.toUpperCase();
		if (source.indexOf(".") == -1)
		{
			// The source has no file extension
			if (!patt.endsWith(".*"))
			{
				// patt must have a trailing *
				return (false);
			}
			source = source + ".*";
		}
		int srcLen = source.length();
		String newPatt = normalizePatternToSource(source, patt);
		if (newPatt == null)
		{
			// Source contained no '.' character
			return (false);	// Should never occur...
		}
		// Now we have a pattern
		int len = newPatt.length();
		char[] buff = null;
		int i = 0;
	
		// A pattern longer than the name may still match once trailing asterisks are dropped.
		if (len > srcLen)
		{
			// might be something like 3.2.422 and *.*.*
			return (checkSpecialCaseMatch(source, srcLen, newPatt, len));
		}
		// The pattern is not longer than the source
		buff = getPatternArray(source, srcLen, newPatt, len);
		if (buff == null)
		{
			// There was an error
			return (false);
		}
		for (i = 0; i < srcLen; i++)
		{
			if (source.charAt(i) == buff[i] || buff[i] == '*' || buff[i] == '?')
			{
				continue;
			}
			return (false);	// No match
		}

		return (true);
	}

	/**
	 * Drops a trailing '*' from any pattern part one character longer than the source part, then
	 * retries the plain match if the lengths now agree. Example: AB.TXT against AB*.TXT makes
	 * AB.TXT, which matches.
	 */
	private boolean checkSpecialCaseMatch(String source, int srcLen, String patt, int pattLen)
	{
		// Break each file name down
		FileInformation sFInfo = getFileParts(source);
		FileInformation pFInfo = getFileParts(patt);
		
		// Pattern cannot be longer than 1 character longer than source
		if (pFInfo.fileLen > sFInfo.fileLen + 1)
		{
			return (false);
		}

		// Pattern cannot be longer than 1 character longer than source
		if (pFInfo.extLen > sFInfo.extLen + 1)
		{
			return (false);
		}

		String fil = pFInfo.file;
		String ext = pFInfo.extension;
		// Eliminate any asterisks on files which are larger than the
		// source
		if (pFInfo.fileLen > sFInfo.fileLen)
		{
			fil = adjustPattern(pFInfo.file);
		}
		if (pFInfo.extLen > sFInfo.extLen)
		{
			ext = adjustPattern(pFInfo.extension);
		}
		// Put the pattern together
		String tmpPatt = fil + "." + ext;
		// Now just compare the match again
		int len = tmpPatt.length();
		if (len == srcLen)
		{
			return (wildCardMatch(source, tmpPatt));
		}
		// They are not the same length.
		return (false);
	}

	/**
	 * "*" and one-character parts are left as is; otherwise one trailing '*' is removed.
	 */
	private String adjustPattern(String patt)
	{
		if (patt.equals("*"))
		{
			return (patt);
		}
		int len = patt.length();
		if (len < 2)
		{
			return (patt);
		}
		if (patt.endsWith("*"))
		{
			// Drop the trailing asterisk
			patt = patt.substring(0, patt.length() - 1);
		}
		return (patt);
	}
		
	/**
	 * Splits at the last dot. No dot, or nothing after it, gives null. Example: A.B.TXT gives file
	 * A.B and extension TXT.
	 */
	private FileInformation getFileParts(String name)
	{
		FileInformation fInfo = new FileInformation();
	
		int lastDot = name.lastIndexOf(".");
		if (lastDot != -1)
		{
			fInfo.file = name.substring(0, lastDot);
			if ((lastDot + 1) >= name.length())
			{
				// Extension after dot is missing
				return (null);
			}
			fInfo.extension = name.substring(lastDot + 1);
		}
		else
		{
			// Names without an extension are not handled here
			return (null);	
		}
		fInfo.fileLen = fInfo.file.length();
		fInfo.extLen = fInfo.extension.length();

		return (fInfo);
	}

	/**
	* <code>FileInformation</code> class
	*/
	class FileInformation
	{
		/**
		 * Name part before the last dot and its length.
		 */
		String file;
		int fileLen;
		/**
		 * Part after the last dot and its length.
		 */
		String extension;
		int extLen;
	}

	/**
	 * Expands a pattern into one character per source position, where '?' accepts anything. A
	 * pattern of only '?' must be as long as the source and is used directly. Otherwise name and
	 * extension are expanded separately and joined with '.'. Null means no match.
	 */
	private char[] getPatternArray(String source, int srcLen, String patt, int pattLen)
	{
		char[] buff = new char[srcLen];
		boolean onlyAsterisks = false;
		boolean onlyQuestionMarks = false;

		// Check for wildcards in pattern
		int qLoc = patt.indexOf("?");
		int sLoc = patt.indexOf("*");
		if (qLoc == -1 && sLoc != -1)
		{
			// There are asterisks, but no question marks in the pattern
			onlyAsterisks = true;
		}
		else
		{
			onlyAsterisks = false;
		}
		if (qLoc != -1 && sLoc == -1)
		{
			// There are question marks, but no asterisks in the pattern
			onlyQuestionMarks = true;
		}
		else
		{
			onlyQuestionMarks = false;
		}
		if (onlyQuestionMarks == true)
		{
			if (srcLen != pattLen)
			{
				return (null);
			}
			// Create the array directly from the pattern
			for (int i = 0; i < srcLen; i++)
			{
				buff[i] = patt.charAt(i);
			}
			return (buff);
		}

		FileInformation sFInfo = getFileParts(source);
		FileInformation pFInfo = getFileParts(patt);
		
		// Pattern name cannot be longer than source name
		if (pFInfo.fileLen > sFInfo.fileLen)
		{
			return (null);
		}

		// Pattern extension cannot be longer than source extension
		if (pFInfo.extLen > sFInfo.extLen)
		{
			return (null);
		}

		char[] fcBuff = fillCharArray(sFInfo.file, pFInfo.file, sFInfo.fileLen);
		char[] fxBuff = fillCharArray(sFInfo.extension, pFInfo.extension, sFInfo.extLen);
		if (fcBuff == null || fxBuff == null)
		{
			return (null);
		}
		// Now, transfer data to the result array
		for (int i = 0; i < sFInfo.fileLen; i++)
		{
			buff[i] = fcBuff[i];
		}
		buff[sFInfo.fileLen] = '.';		
		for (int i = 0; i < sFInfo.extLen; i++)
		{
			buff[sFInfo.fileLen + 1 + i] = fxBuff[i];
		}

		return (buff);
	}

	/**
	 * Expands one pattern part to len characters. A literal part must equal the source part
	 * ignoring case. "*" becomes all '?'. Any other part is copied and padded with '?', and a part
	 * with only '?' must be exactly as long as the source part.
	 */
	private char[] fillCharArray(String srcPart, String pattPart, int len)
	{
		int i = 0;
		char[] buff = new char[len];

		if (wildCards(pattPart) == false)
		{
			// There is no wildcard
			if (!pattPart.equalsIgnoreCase(srcPart))
			{
				// The strings do not match
				return(null);
			}
			// They are the same
			for (i = 0; i < len; i++)
			{
				buff[i] = srcPart.charAt(i);
			}
			return (buff);
		}
		if (pattPart.equals("*"))
		{
			// Fill buffer with question marks
			for (i = 0; i < len; i++)
			{
				buff[i] = '?';
			}
			return (buff);
		}
		if (pattPart.indexOf("*") == -1)
		{
			// This is not an asterisk wildcard, so it is a question mark wildcard
			// Therefore, the lengths must match
			if (pattPart.length() != srcPart.length())
			{
				return(null);
			}
		}
		// Transfer the pattern characters
		for (i = 0; i < pattPart.length(); i++)
		{
			buff[i] = pattPart.charAt(i);
		}
		// Fill the rest with question marks
		for (i = pattPart.length(); i < len; i++)
		{
			buff[i] = '?';
		}

		return (buff);
	}

	/**
	 * True when the text contains '*' or '?'.
	 */
	private boolean wildCards(String string)
	{
		if (string.indexOf("*") != -1)
		{
			return (true);
		}
		if (string.indexOf("?") != -1)
		{
			return (true);
		}
		return (false);
	}

	// Replace double backslash with single backslash
	private String cleanDoubleBackSlash(String line)
	{
		String tmp = null;
		String newLine = null;

		if (isEmpty(line))
		{
			return (line);
		}
		// Each pass removes one backslash from the first doubled pair, so any run collapses to
		// one. Example: C:\NWSERVER\\\DRIVERS becomes C:\NWSERVER\DRIVERS after two passes.
		int idx = line.indexOf("\\\\");
		if (idx == -1)
		{
			// There are no double backslashes
			return (line);
		}
		tmp = null;
		do
		{
			tmp = line.substring(0, idx);
			newLine = tmp + line.substring(idx + 1);
			line = newLine;
		}
		while ((idx = line.indexOf("\\\\")) != -1);
		return (newLine);
	}

	// returns the filename portion from a line such as: FILE: C:\NWSERVER\IODRVSET.NCF
	private String getFileNameFromLine(String line)
	{
		int size = 0;

		if (line == null)
		{
			return (null);
		}
		size = line.length();
		int idx = line.indexOf(":");
		// No colon, or nothing after it, gives null.
		if (idx == -1)
		{
			return (null);
		}
		if ((idx + 1) < size)
		{
			line = line.substring(idx + 1);
			line = line.trim();
		}
		else
		{
			return (null);
		}
		return (line);
	}

	// This method returns a Vector with the contents of fileName inserted at
	// the location.
	private Vector insertFileInVector(String fileName, ParseData pD)
	{
		InputStream fIS = null;
		BufferedReader bR = null;
		String tmpLine = null;
		Vector insertVec = null;

		// Initialize the vector based on the remaining lines
		int vSize = cmdBuffer.size();
		Vector vec = new Vector(vSize + 25, 5);
		// Insert the top half of vector in the new vector
		for (int i = 0; i <= pD.fileLineNum; i++)
		{
			vec.addElement(cmdBuffer.elementAt(i));
		}

		// Load the insert file, excluding all comment lines and blank lines
		try
		{
			fIS = srcFileLocation.getInputStream(fileName);
			if (fIS != null)
			{
				bR = new BufferedReader(new InputStreamReader(fIS));
			}
			if (bR == null)
			{
				throw new Exception("Jump to catch in order to handle file error.");
			}
			// Now that we have a handle, we can read in all the lines and insert them
			tmpLine = null;
			while ((tmpLine = bR.readLine()) != null)
			{
				// Trim the line
				tmpLine = tmpLine.trim();
				// Ignore blank lines
				if (tmpLine.length() == 0)
				{
					continue;
				}
				// Don't insert comments
				if (tmpLine.startsWith(";"))
				{
					continue;
				}
				vec.addElement(tmpLine);
			}
			try{bR.close();}catch(Exception e){}
		}
		catch (Exception e1)
		{
			// We have an error
			if (fIS != null) try{fIS.close();}catch(Exception e){}
			pD.retCode = -1;
			vec = null;
			// On failure the old buffer is returned, so processLine's assignment leaves it in
			// place.
			return (cmdBuffer);
		}

		// Insert the bottom half of the old vector into the new vector
		// Notice that the offset starts after the include file line
		for (int j = pD.fileLineNum + 2; j < cmdBuffer.size(); j++)
		{
			vec.addElement(cmdBuffer.elementAt(j));
		}
		pD.retCode = 0;
		return (vec);	
	}

	/**
	 * Reads name="value" lines from a message file into the variable table. Example:
	 * TITLE="Install" sets TITLE to Install. Text after the second quote is ignored, and lines
	 * without '=' or a quote pair, or with an empty name or value, are skipped.
	 */
	private boolean insertVariablesAndValues(String fileName, ParseData pD)
	{
		InputStream fIS = null;
		BufferedReader bR = null;
		String tmpLine = null;
		Vector insertVec = null;
		String name = null;
		String value = null;
		int size = 0;

		Vector vec = new Vector(25, 5);
		// Load the insert file, excluding all comment lines and blank lines
		try
		{
			fIS = srcFileLocation.getInputStream(fileName);
			if (fIS != null)
			{
				bR = new BufferedReader(new InputStreamReader(fIS));
			}
			if (bR == null)
			{
				throw new Exception("Jump to catch in order to handle file error.");
			}
			// Now that we have a handle, we can read in all the lines and insert them
			tmpLine = null;
			while ((tmpLine = bR.readLine()) != null)
			{
				// Trim the line
				tmpLine = tmpLine.trim();
				// Ignore blank lines
				if (tmpLine.length() == 0)
				{
					continue;
				}
				// Don't insert comments
				if (tmpLine.startsWith(";"))
				{
					continue;
				}
				vec.addElement(tmpLine);
			}
			try{bR.close();}catch(Exception e){}
		}
		catch (Exception e1)
		{
			// We have an error
			if (fIS != null) try{fIS.close();}catch(Exception e){}
			pD.retCode = -1;
			vec = null;
			return (false);
		}

		// Each line has the form name="value"
		tmpLine = null;
		for (int i = 0; i < vec.size(); i++)
		{
			tmpLine = (String) vec.elementAt(i);
			// An entry without '=' or without a pair of double quotes is skipped
			if (tmpLine.indexOf('=') == -1 || tmpLine.indexOf('"') == tmpLine.lastIndexOf('"'))
			{
				continue;
			}
			name = tmpLine.substring(0, tmpLine.indexOf('=')).trim();
			value = tmpLine.substring(tmpLine.indexOf('"') + 1);
			value = value.substring(0, value.indexOf('"'));
			System.out.println("insertVariablesAndValues: " + name + "  " + value);
			if (!isEmpty(name) && !isEmpty(value))
			{
				setVarValue(name, value);
			}
		}	
		pD.retCode = 0;
		return (true);	
	}

	/**
	 * Plain GOTO: token 0 is the label, used without %{} expansion.
	 */
	private int findLabel(ParseData pD)
	{
		String label = null;
		pD.skipCount = 0;	
		if (pD.numTokens < 1)
		{
			return (syntaxError(pD));
		}
		label = null;	
		if (pD.tokens[0] == null || pD.tokens[0].equals(""))
		{
			return (syntaxError(pD));
		}
		return (doLabelSearch(pD.tokens[0], pD));
	}

	/**
	 * Every handler reports syntax errors through this one message, which names the script and the
	 * raw line, and returns 1 so parse stops.
	 */
	private int syntaxError(ParseData pD)
	{
		displayErrorBox(myGetMessage("FileGroup.UndefinedVariable", scriptFileName, "" + commandLine));
		return (1);
	}

	/**
	 * Scans cmdBuffer from the top for "LABEL <name>", compared case-insensitively. skipCount ends
	 * as the label's index, and subtracting fileLineNum turns it into the offset parse adds after
	 * its increment, so execution resumes at the line after the label. A missing label shows an
	 * error and returns 1.
	 */
	private int doLabelSearch(String label, ParseData pD)
	{
		StringTokenizer toks = null;
		String line = null;
		String ln = null;
		boolean found = false;
		int items = 0;
		String tok = null;

		// Uppercase the label to search for
		label = label.toUpperCase();
		// Now perform a search for the label
		line = null;
		pD.skipCount = 0;	// Set in case label search fails
		// If a label is found successfully, pD.skipCount will be 
		// set appropriately.
		for (int i = 0; i < cmdBuffer.size(); i++)
		{
			line = (String) cmdBuffer.elementAt(i);
			// Ignore blank lines
			if (isEmpty(line))
			{
				// Increment the skip count in order to skip blank line
				// when finished
				pD.skipCount++;
				continue;
			}
			line = line.toUpperCase();
			ln = null;
			if (line.startsWith("LABEL"))
			{
				// Look beyond the label
				ln = stripLabel(line);
				if (ln.equals(label))
				{
					// We have a match !
					found = true;
					break;
				}
			}
			pD.skipCount++;
		}
		
		int retVal = SUCCESS;
		if (found)
		{
			if (compileMode == false)
			{
				// Set the number of lines to skip
				pD.skipCount = pD.skipCount - pD.fileLineNum;
			}
			else
			{
				pD.skipCount = 0;
			}
		}
		else
		{
			// We did not find the label
			pD.skipCount = 0;
			displayErrorBox(myGetMessage("FileGroup.LabelNotFound", label, scriptFileName, "" + commandLine));
			retVal = 1;
		}

		return (retVal);
	}

	/*
	* Returns the uppercased label name that follows the LABEL keyword on the line.
	*/
	private String stripLabel(String line)
	{
		String retVal = null;
		StringTokenizer toks = null;
		int items = 0;
		String tok = null;

		if (isEmpty(line))
		{	
			return ("");
		}
		toks = new StringTokenizer(line, " ");
		items = toks.countTokens();
		// A LABEL line without a name gives "", which matches no label.
		if (items < 2)
		{
			// There are not enough elements in the label
			return ("");
		}
		// Eat up the Label keyword token
		tok = toks.nextToken();
		// Get the label token
		tok = toks.nextToken();
		retVal = tok.toUpperCase();

		return (retVal);
	}
	
 	/*
 	* This function will populate cmdBuffer with the commands from scriptFile
 	*/
	public IlsScriptParser(FileLocation fLocation, FileLocation nLSLocation, String fName, RetryPrompter rPrompter, InstallStatus iStatus, boolean allowSpeedCopy) throws InstallException
	{
		// Validate parameters
		if (fLocation == null)
		{
			displayErrorBox(myGetMessage("FileGroup.SourceFLwasNull"));
		}
		if (nLSLocation == null)
		{
			displayErrorBox(myGetMessage("FileGroup.DestFLwasNull"));
		}
		if (fName == null)
		{
			displayErrorBox(myGetMessage("FileGroup.ScriptAttrwasNull"));
		}
		// Null arguments each show a box first; an empty script name only throws.
		if (fLocation == null || nLSLocation == null || fName == null || fName.equals(""))
		{
			throw new InstallException("1 Invalid parameter.");
		}
		useSpeedCopy = allowSpeedCopy;	
		retryPrompter = rPrompter;
		statusBar = iStatus;
		scriptFileName = fName;
		srcFileLocation = fLocation;
		logFile = (new ToolKit()).getLogFile();
		// Sets destIsRemote, which the rest of the constructor and most path handling depend on.
		if (destinationIsServer(nLSLocation) == false)
		{
			// We could not determine if the destination was a Netware server
			throw new InstallException("3 Destination is not a server.");
		}
		// Convert the JNDI type location to a NW Server type location
		dstFileLocation = convertDestinationLocationToServer(nLSLocation);
		if (dstFileLocation == null)
		{
			throw new InstallException("4 Could not convert destination location to server location,");
		}
		// Validate the location
		try
		{
			dstFileLocation.validate(true, false);
			dstPathSeparator = dstFileLocation.getPathSeparator();
		}
		catch (Exception e)
		{
			throw new InstallException("2 Could not validate destination location.");
		}
		// Instantiate the NetWareDos class
		try
		{
			// Remote installs get both NetWareDos and RemoteNLMProxy for the server in the
			// destination path. Local installs get only a RemoteNLMProxy for the location's server
			// name.
			if (destIsRemote)
			{
				// Remote mode; The destinationLocation starts with 'netware:'
				remoteDestinationServer = getServerFromPath(dstFileLocation.getPath());
				netWareDos = new NetWareDos(remoteDestinationServer);
				if (netWareDos == null)
				{
					throw new InstallException("Could not instantiate NetWareDos class.");
				}
				rProxy = new RemoteNLMProxy(remoteDestinationServer);
				if (rProxy == null)
				{
					throw new InstallException("Could not instantiate RemoteNLMProxy class for remote case.");
				}
			}
			else
			{
				String serverName = nLSLocation.getServerName();
				if (serverName == null)
				{
					throw new InstallException("Could not get server name from destination location.");
				}
				rProxy = new RemoteNLMProxy(serverName);
				if (rProxy == null)
				{
					throw new InstallException("Could not instantiate RemoteNLMProxy class for local case.");
				}
			}
		}
		catch (Exception e)
		{
			throw new InstallException("2 Could not instantiate NetWareDos/RemoteNLMProxy classes.");
		}

		try
		{
			InputStream fis = null;
			// Up to three attempts: an exception on the first two waits 2 s and retries, and the
			// third is rethrown. A null stream retries at once, and three nulls end in the IO
			// error below.
			for (int i = 0; i < 3; i++)
			{
				try
				{
					fis = fLocation.getInputStream(fName);
					if (fis == null)
					{
						continue;
					}
				}
				catch (Exception e1)
				{
					if (i >= 2)
					{
						throw e1;
					}
					System.out.println("IlsScriptParser.IlsScriptParser:Could not open " + fName + ". Doing retry.");	
					Util.delay(2000);
					continue;
				}
				break;	 // We have a handle
			}
			BufferedReader bR = null;
			if (fis != null)
			{
				bR = new BufferedReader(new InputStreamReader(fis));
			}
			if (bR == null)
			{
				throw new Exception("Jump to catch in order to throw real exception.");
			}
			String tmpLine = null;
			// Now that we have a handle, we can read in all the lines and insert them
			while ((tmpLine = bR.readLine()) != null)
			{
				// Trim the line
				tmpLine = tmpLine.trim();
				// Ignore blank lines
				if (tmpLine.length() == 0)
				{
					continue;
				}
				// Don't insert comments
				if (tmpLine.startsWith(";"))
				{
					continue;
				}
				cmdBuffer.addElement(tmpLine);
			}
			try{bR.close();}catch(Exception e){}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new InstallException("5 IO problem reading the script file.");
		}
		// Set the system specific variables at runtime
		setSystemVariables();
		overrideVariblesForDebug();
		if (checkTreePathCase() == false)
		{
			throw new InstallException("Could not convert JNDI 'Trees' type path.");
		}
	}

	/**
	 * Debug dump of one ParseData to the console, with line numbers shown from 1.
	 */
	private void printParseData(ParseData pt)
	{
		if (pt == null)
		{
			return;
		}
		System.out.println("------------------------------------------------");	
		System.out.println("Line Num: " + (pt.fileLineNum + 1));
		System.out.println("Int Verb: " + pt.verb);
		if (pt.sVerb != null)	
		{	
			System.out.println("St Verb: " + pt.sVerb + " [Len: " + pt.sVerb.length() + "]");
		}
		else
		{
			System.out.println("St Verb: null");
		}
		int siz = 0;
		if (pt.tokens == null)
		{
			System.out.println("Token Cnt: 0");
		}
		else if (pt.tokens.length == 0)
		{
			System.out.println("Token Cnt: 0");
		}
		else
		{
			siz = pt.tokens.length;
			System.out.println("Token Cnt: " + siz);
			String st = null;
			for (int i = 0; i < siz; i++)
			{
				st = pt.tokens[i];
				if (st == null)	
				{	
					System.out.println("null");
				}
				else
				{
					System.out.println(st + " [Len: " + st.length() + "]");
				}
			}
		}
		System.out.println("Skip Cnt: " + pt.skipCount);
		System.out.println("------------------------------------------------");	
	}

	/**
	 * Debug dump of script lines to the console between star rules.
	 */
	private void printVector(Vector vec)
	{
		String line = null;
		if (vec == null)
		{
			return;
		}
		int size = vec.size();
		if (size < 1)
		{
			return;
		}
		line = null;
		System.out.println("***************************");
		for (int i = 0; i < size; i++)
		{
			line = (String) cmdBuffer.elementAt(i);
			if (line != null)
			{
				System.out.println(line);
			}
			else
			{
				System.out.println("null");
			}
		}
		System.out.println("***************************");
	}

	private boolean destinationIsServer(FileLocation nLSLocation)
	{
		destIsRemote = false;
		if (nLSLocation == null)
		{
			return (false);
		}
		// If this is local, then the destination is a server
		if (Util.getOStype() == 1)
		{
			return (true);
		}
		String tmp = nLSLocation.getPath();
		if (tmp != null)
		{
			tmp = tmp.toUpperCase();
			if (tmp.startsWith("NETWARE://"))
			{
				destIsRemote = true;
				return (true);
			}
		}
		return (false);
	}

	// Converts a JNDI destination location to a server based location
	private FileLocation convertDestinationLocationToServer(FileLocation dFL)
	{
		if (dFL == null)
		{
			return (null);
		}
		String tmp = null;
		tmp = dFL.getPath();
		if (isEmpty(tmp))
		{
			return (null);
		}
		tmp = tmp.toUpperCase();
		// Tree paths are converted by Util, server paths are cut back to their FileSystem root,
		// and any other location is returned unchanged.
		if (tmp.startsWith("NETWARE://"))
		{
			FileLocation newFl = null;
			String newDir = "";
			try
			{
				// Tree installs
				if (tmp.startsWith("NETWARE://TREES"))
				{
					newDir = convertTreePathToServerPath(dFL);	
					if (newDir == null)
					{
						return (null);
					}
					newFl = new FileLocation(newDir);
				}
				else	// Server installs
				{
					newDir = stripPathToServer(dFL.getImplPath());	
					if (newDir == null)
					{
						return (null);
					}
					newFl = new FileLocation(newDir);
				}
				return (newFl);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return (null);
			}
		}
		// This is a regular Netware path; use it as is
		return (dFL);
	}

	private String convertTreePathToServerPath(FileLocation fL)
	{
		return (Util.convertPathFromTreesToServers(fL.getPath()));
	}


	private String stripPathToServer(String path)
	{
		if (path == null)
		{
			return (null);
		}
		StringTokenizer toks = null;
		String retString = null;	
		String remainingPath = "netware://";	
		if (path.startsWith("Servers"))
		{
			toks = new StringTokenizer(path, "/");
			if (toks.countTokens() < 2)
			{
				return (null);
			}
			// Skip the leading token; the next one is the server name
			toks.nextToken();
			retString = remainingPath + "Servers/" + toks.nextToken() + "/FileSystem";
			return (retString);
		}
		// String did not start with Servers
		return (null);
	}

	/**
	 * Looks a name up case-insensitively. Any name ending .SUBTYPE whose base is NWSRC reads
	 * SOURCETYPE instead. An undefined name shows an error box and returns null, so every failed
	 * lookup interrupts with a dialog.
	 */
	private String getVarValue(String varName)
	{
		String retVal = null;

		if (varName == null)
		{
			return (retVal);
		}
		varName = varName.trim();
		if (varName.equals(""))
		{
			return (retVal);
		}
		varName = varName.toUpperCase();

		// Sometimes, NWSRC.SUBTYPE is looked up.
		if (varName.endsWith(".SUBTYPE"))
		{
			int loc = varName.indexOf(".SUBTYPE");
			String tmp = varName.substring(0, loc);
			if (tmp.equalsIgnoreCase("NWSRC"))
			{
				// Use SOURCETYPE as the variable
				return ((String) varHash.get("SOURCETYPE"));
			}
		}
		retVal = (String) varHash.get(varName);
		if (retVal == null)
		{
			displayErrorBox(myGetMessage("FileGroup.ValueLookupError", varName, scriptFileName, "" + commandLine));
		}
		else
		{
			retVal = adjustForRemotePathIfRequired(varName, retVal);
		}
	
		return (retVal);
	}

	private String adjustForRemotePathIfRequired(String varName, String retVal)
	{
		if (destIsRemote == false)
		{
			// We are doing a local install, so return the value passed
			return (retVal);
		}
		if (isEmpty(varName) || isEmpty(retVal))
		{
			return (retVal);
		}
		// Now we adjust the value if the SYS variable
		String remoteDstPath = dstFileLocation.getPath();
		if (isEmpty(remoteDstPath))
		{
			// There is no remote path; Just return the passed value
			return (retVal);
		}
		// Check if it is a remote path
		if (remoteDstPath.startsWith("netware://") == false)
		{
			// Not a JNDI destination; return the value passed
			return (retVal);
		}

		String tmpPath = retVal;
		if (varName.equalsIgnoreCase("SYS"))
		{
			// Strip the JNDI prefix or the volume colon
			if (retVal.startsWith("netware://Servers"))
			{
				tmpPath = stripOffJndiSpecification(retVal);
			}
			else
			{
				tmpPath = stripOffColonsOnVolumes(retVal);
			}
			tmpPath = dstFileLocation.getPath() + "/" + tmpPath;
		}
		return (tmpPath);
	}

	/**
	 * Returns the text before the first ':' or '\'. Example: sys:\ gives sys.
	 */
	private String stripOffColonsOnVolumes(String retVal)
	{
		if (isEmpty(retVal))
		{
			return (retVal);
		}
		int idx = retVal.indexOf(":");
		if (idx == -1)
		{
			return (retVal);
		}
		StringTokenizer toks = new StringTokenizer(retVal, ":\\");
		if (toks.countTokens() < 1)
		{
			return (retVal);
		}
		return (toks.nextToken());
	}

	/**
	 * Returns the text after "FileSystem/", whose length is 11, or the input when that marker is
	 * absent.
	 */
	private String stripOffJndiSpecification(String retVal)
	{
		if (isEmpty(retVal))
		{
			return (retVal);
		}
		int idx = retVal.indexOf("FileSystem/");
		if (idx == -1)
		{
			return (retVal);
		}
		return (retVal.substring(idx + 11));
	}

	/**
	 * Stores under the upper-cased, trimmed name, with null stored as "". A null or blank name is
	 * ignored.
	 */
	public void setVarValue(String varName, String varValue)
	{
		if (varName == null)
		{
			return;
		}
		varName = varName.trim();
		if (varName.equals(""))
		{
			return;
		}
		if (varValue == null)
		{
			varValue = "";
		}
		varName = varName.toUpperCase();
		varHash.put(varName, varValue);
	}

	/**
	 * Shows a fixed message box as a stopping point and returns SUCCESS.
	 */
	public int debugStop()
	{
		String msg = "Stop for Debug";

		displayErrorBox(msg);

		return(SUCCESS);
	}

	// Parse out possible Trees path and get the server name and convert it to a server based path
	private boolean checkTreePathCase()
	{
		String treeLocation = null;
		String path = null;

		// Check NWSRC variable and convert Tree path to Server path only if necessary
		treeLocation = (String) varHash.get("NWSRC");
		if (treeLocation == null)
		{
			// No tree or server path present; Return success and continue
			return (true);
		}
		if (treeLocation.startsWith("netware://Trees/") || treeLocation.startsWith("Trees/"))
		{
			Util.mlog("IlsScriptParser.checkTreePathCase:Converting path: " + treeLocation);
			// Do adjustment
			path = Util.convertPathFromTreesToServers(treeLocation);
			Util.mlog("IlsScriptParser.checkTreePathCase:Path after conversion: " + path);
			if (path == null)
			{
				displayErrorBox(myGetMessage("FileGroup.JndiConvertError", treeLocation));
				return (false);
			}
			setVarValue("NWSRC", path);
		}	
	
		return (true);
	}

	/*
	 * Take a line and determine if there is a symbol table entry on the line.
	 * If so, find its value and return the value to the caller.
	 ***********IMPORTANT NOTE: Nested expressions are not supported; 
	 *
	 */
	private String replaceVariablesInString(String line, ParseData pD)
	{
		if (isEmpty(line))
		{
			return (null);	
		}
		int startLoc = -1;
		int endLoc = -1;
		String tmpLine = null;
		String preSubStr = null;
		String postSubStr = null;
		String varName = null;
		String varValue = null;
		
		// Expands %{NAME} forms until none remain, rescanning from the start each time, so a
		// substituted value that contains %{...} is expanded too. Example: %{NWDST}\SYSTEM with
		// NWDST = C:\NWSERVER gives C:\NWSERVER\SYSTEM.
		while (true)
		{
			startLoc = line.indexOf("%{");
			if (startLoc == -1)
			{
				return (line);
			}
			// This is the first '}' anywhere on the line; if it comes before "%{", the line is
			// returned unexpanded.
			endLoc = line.indexOf("}");
			if (endLoc == -1)
			{
				return (line);
			}
			if (endLoc < startLoc)
			{
				return (line);
			}
			tmpLine = null;	
			if ((startLoc + 2) == endLoc)
			{
				// The location is %{} with no value
				return (line);	
			}
			// Expression is found, so replace it with a value
			int lineLen = line.length();
			varName = null;
			varName = line.substring(startLoc + 2, endLoc);
			varValue = getVarValue(varName);
			// An undefined variable makes the whole result null, which callers treat as empty.
			if (varValue == null)
			{
				// The variable could not be replaced
				return (null);
		    }
			else
			{
				if (startLoc != 0)
				{
					if (endLoc == (lineLen - 1))
					{
						tmpLine = line.substring(0, startLoc) + varValue;		
					}
					else
					{
						// Everything inbetween
						tmpLine = line.substring(0, startLoc) + varValue + line.substring(endLoc + 1);		
					}
				}
				else
				{
					// startLoc is zero
					if (endLoc == (lineLen - 1))
					{
						// endLoc is at end of line
						// Set tmpLine to the replacement value
						tmpLine = varValue;
					}
					else
					{
						// Some of the line remains after replacement
						tmpLine = varValue + line.substring(endLoc + 1);
					}
				}
			}
			line = tmpLine;
		}
	}

	private void displayErrorBox(String msg)
	{
		// Get a window reference
		JFrame jFrame = null;

		// Falls back to a new frame when ToolKit has no current frame to own the box.
		jFrame = ToolKit.getDefaultToolKit().getCurrentFrame();
		if (jFrame == null)
		{
			jFrame = new javax.swing.JFrame();
		}
		new MessageBox(jFrame, myGetMessage("FileGroup.ParserErrorTitle"), msg);
		// A frame made here only owned the box; left open, it would keep the program from ending.
		if (jFrame != ToolKit.getDefaultToolKit().getCurrentFrame())
		{
			jFrame.dispose();
		}
	}

	/**
	 * Writes text to the install log at the given level, fetching the log from a new ToolKit if
	 * none is held.
	 */
	private void processLog(String text, int logLevel)
	{
		if (logFile == null)
		{
			logFile = (new ToolKit()).getLogFile();
		}
		Object[] args = {"", this.getClass().getName()};
		logFile.writeLogFile(this, InstallLog.LOG_FILE, 1, logLevel, text);	
	}

	private void processLog(String text)
	{
		processLog(text, 0);
	}

	/**
	 * Loads a message by key, creating the message file on first use. Arguments are passed up to
	 * the first null among arg1 and arg2. Example: key with "a", "b" and null passes two
	 * arguments.
	 */
	protected String myGetMessage(String key, String arg0, String arg1, String arg2)
	{
		String tmpStr = null;
		Object[] args = null;
		
		if (mf == null)
		{
			mf = new PropertiesMsgFile();
		}
		tmpStr = null;
		args = null;	

		if (arg0 == null && arg1 == null && arg2 == null)
		{
			tmpStr = mf.getMessage(key);
		}
		else
		{
			if (arg1 == null)
			{
				args = new Object[1];
				args[0] = arg0;
			}
			else if (arg2 == null)
			{
				args = new Object[2];
				args[0] = arg0;
				args[1] = arg1;
			}
			else
			{
				args = new Object[3];
				args[0] = arg0;
				args[1] = arg1;
				args[2] = arg2;
			}
			tmpStr = mf.getMessage(key, args);
		}
	
		return (tmpStr);
	}
	
	protected String myGetMessage(String key, String arg0, String arg1)
	{
		return (myGetMessage(key, arg0, arg1, null));
	}
	
	protected String myGetMessage(String key, String arg0)
	{
		return (myGetMessage(key, arg0, null));
	}
	
	protected String myGetMessage(String key)
	{
		return (myGetMessage(key, null, null));
	}

	/**
	 * Pushes a parent script name onto the include stack.
	 */
	private void pushOldScriptFileName(String newFile)
	{
		if (parentScriptFileNames == null)
		{
			parentScriptFileNames = new Vector();	
		}
		parentScriptFileNames.addElement(newFile);
	}

	/**
	 * Pops the most recent parent name; an empty stack returns the current name unchanged.
	 */
	private String popOldScriptFileName()
	{
		int siz = 0;
		String tmpStr = scriptFileName;
		if (parentScriptFileNames == null)
		{
			return (tmpStr);	
		}
		siz = parentScriptFileNames.size();
		if (siz < 1)
		{
			return (tmpStr);
		}
		tmpStr = (String) parentScriptFileNames.lastElement();	
		parentScriptFileNames.setSize(siz - 1);
		return (tmpStr);
	}

	/**
	 * Each variable takes ToolKit's environment parameter when it is non-blank, or a fixed
	 * default, and the choice is written through Util.mlog. Values set here overwrite script
	 * values of the same names.
	 */
	private void setSystemVariables()
	{
		ToolKit tKit = ToolKit.getDefaultToolKit();
		if (tKit == null)
		{
			System.out.println("IlsScriptParser.setSystemVariables:Could not get default Toolkit.");
			return;	
		}
		String tKitValue = null;
				
		// OLDNWDST
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("OLDNWDST");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("OLDNWDST", "c:\\nwserver");
			Util.mlog("IlsScriptParser.setSystemVariables:OLDNWDST = (default) c:\\nwserver");
		}
		else
		{
			setVarValue("OLDNWDST", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:OLDNWDST = " + tKitValue);
		}

		// UPGRADE Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("UPGRADE");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("UPGRADE", "1");
			Util.mlog("IlsScriptParser.setSystemVariables:UPGRADE = (default) 1");
		}
		else
		{
			setVarValue("UPGRADE", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:UPGRADE = " + tKitValue);
		}
		// SOURCETYPE Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("SOURCETYPE");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("SOURCETYPE", "3");
			Util.mlog("IlsScriptParser.setSystemVariables:SOURCETYPE = (default) 3");
		}
		else
		{
			setVarValue("SOURCETYPE", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:SOURCETYPE = " + tKitValue);
		}
		// FACTORY Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("FACTORY");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("FACTORY", "0");
			Util.mlog("IlsScriptParser.setSystemVariables:FACTORY = (default) 0");
		}
		else
		{
			setVarValue("FACTORY", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:FACTORY = " + tKitValue);
		}
		// CODEPAGE Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("CODEPAGE");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("CODEPAGE", "437");
			Util.mlog("IlsScriptParser.setSystemVariables:CODEPAGE = (default) 437");
		}
		else
		{
			setVarValue("CODEPAGE", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:CODEPAGE = " + tKitValue);
		}
		// BACKUP Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("BACKUP");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("BACKUP", "0");
			Util.mlog("IlsScriptParser.setSystemVariables:BACKUP = (default) 0");
		}
		else
		{
			setVarValue("BACKUP", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:BACKUP = " + tKitValue);
		}
		// BACKUPDIR Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("BACKUPDIR");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("BACKUPDIR", "c:\\nwserver.old");
			Util.mlog("IlsScriptParser.setSystemVariables:BACKUPDIR = (default) c:\\nwserver.old");
		}
		else
		{
			setVarValue("BACKUPDIR", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:BACKUPDIR = " + tKitValue);
		}
		// NWBOOT Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("NWBOOT");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("NWBOOT", "c:\\nwserver");
			Util.mlog("IlsScriptParser.setSystemVariables:NWBOOT = (default) c:\\nwserver");
		}
		else
		{
			setVarValue("NWBOOT", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:NWBOOT = " + tKitValue);
		}
		// NWSRC Value
		tKitValue = null;
		// NWSRC tries ToolKit's source path before falling back to its default.
		tKitValue = tKit.getEnvironmentParam("NWSRC");
		if (isEmpty(tKitValue))
		{
			// Fall back to the source path
			tKitValue = tKit.getSourcePath();
		}
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("NWSRC", "c:\\sfgsrc");
			Util.mlog("IlsScriptParser.setSystemVariables:NWSRC = (default) c:\\sfgsrc");
		}
		else
		{
			setVarValue("NWSRC", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:NWSRC = " + tKitValue);
		}
		// NWDST Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("NWDST");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("NWDST", "c:\\nwserver");
			Util.mlog("IlsScriptParser.setSystemVariables:NWDST = (default) c:\\nwserver");
		}
		else
		{
			setVarValue("NWDST", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:NWDST = " + tKitValue);
		}
		// NWLANG Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("NWLANG");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("NWLANG", "4");
			Util.mlog("IlsScriptParser.setSystemVariables:NWLANG = (default) 4");
		}
		else
		{
			setVarValue("NWLANG", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:NWLANG = " + tKitValue);
		}
		// UPSERVER Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("UPSERVER");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("UPSERVER", "1");
			Util.mlog("IlsScriptParser.setSystemVariables:UPSERVER = (default) 1");
		}
		else
		{
			setVarValue("UPSERVER", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:UPSERVER = " + tKitValue);
		}
		// FACTORYCOPY Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("FACTORYCOPY");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("FACTORYCOPY", "0");
			Util.mlog("IlsScriptParser.setSystemVariables:FACTORYCOPY = (default) 0");
		}
		else
		{
			setVarValue("FACTORYCOPY", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:FACTORYCOPY = " + tKitValue);
		}
		// REMOVE4XX Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("REMOVE4XX");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("REMOVE4XX", "0");
			Util.mlog("IlsScriptParser.setSystemVariables:REMOVE4XX = (default) 0");
		}
		else
		{
			setVarValue("REMOVE4XX", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:REMOVE4XX = " + tKitValue);
		}
		// SYS Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("SYS");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("SYS", "sys:\\");
			Util.mlog("IlsScriptParser.setSystemVariables:SYS = (default) sys:\\");
		}
		else
		{
			setVarValue("SYS", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:SYS = " + tKitValue);
		}
		// SAMEBOOTDIR Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("SAMEBOOTDIR");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("SAMEBOOTDIR", "1");
			Util.mlog("IlsScriptParser.setSystemVariables:SameBootDir = (default) 1");
		}
		else
		{
			setVarValue("SAMEBOOTDIR", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:SameBootDir = " + tKitValue);
		}
		// REMOTEINSTALL Value
		tKitValue = null;
		tKitValue = tKit.getEnvironmentParam("REMOTEINSTALL");
		if (isEmpty(tKitValue))
		{
			// Just assign Default value
			setVarValue("REMOTEINSTALL", "0");
			Util.mlog("IlsScriptParser.setSystemVariables:RemoteInstall = (default) 0");
		}
		else
		{
			setVarValue("REMOTEINSTALL", tKitValue);	
			Util.mlog("IlsScriptParser.setSystemVariables:RemoteInstall = " + tKitValue);
		}

		return;
	}
	
	/**
	 * Reads up to maxlen bytes of an NLM, from the file or from a NetWareDos buffer of at least
	 * 100 bytes, into the static buffer. It checks for "NetWare Loadable Module", reads three
	 * version values after "VeRsIoN#", and returns the description. Any failure sets
	 * versionInfo[0] to -1 and returns null.
	 */
	private String getNlmFileVersionAndDescription(FileLocation fl, String nlmFileName, long[] versionInfo, byte[] fileBuffer)
	{
		int readIn = 0;
		InputStream fis = null;
		int len = 0;
		int versionFlag = 0;
		String descriptionString = null;
		String retStr = null;

		try
		{
			if (fl == null)
			{
				// A buffer should have been passed instead
				if (fileBuffer == null || fileBuffer.length < 100)
				{
					// The versions will be checked by the default error settings
					versionInfo[0] = -1;
					return (null);
				}
				len = fileBuffer.length;
				if (len > maxlen)
				{
					len = maxlen;
				}
				for (int i = 0; i < len; i++)
				{
					buffer[i] = fileBuffer[i];	
					if (i >= maxlen - 1)	// Just being careful
					{
						break;
					}
				}
			}
			else
			{
				fis = fl.getInputStream(nlmFileName);
				if (fis != null)
				{
					len = fis.read(buffer, 0, maxlen);
					// Check for an empty file
					if (len == -1)
					{
						fis.close();
						versionInfo[0] = -1;
						return (null);
					}
					fis.close();	// Close the file
					fis = null;		// mark handle as closed
				}
			}
			int val;
			char[] retBuf = new char[len];
			for (int i = 0; i < len; i++)
			{
				// BUGBUG USING ONLY SINGLE BYTE
				val = 0;
				// Each byte becomes the char of the same value 0 to 255, so the marker searches
				// work on raw bytes.
				val = buffer[i] & (255);
				retBuf[i] = (char) val;
			}
			retStr = new String(retBuf);
			if (retStr.indexOf("NetWare Loadable Module") == -1)
			{
				// This is not an NLM
				versionInfo[0] = -1;
				return (null);
			}
	
			int idx = retStr.indexOf("VeRsIoN#");
			if (idx == -1)
			{
				// We could not find the version
				versionInfo[0] = -1;
				return (null);
			}
			// 8 is the length of "VeRsIoN#"; the version values start right after it.
			idx = idx + 8;
			// Get the version info
			getVersion(buffer, idx, versionInfo);
			// Get the file description
			idx = NLM_DESCRIPTION_OFFSET;
			descriptionString = getDescription(buffer, idx, len);
		}
		catch (Exception e)
		{
			// We could not open the file
			if (fis != null) try{fis.close();}catch(Exception e2){}
			versionInfo[0] = -1;
			return (null);
		}

		return (descriptionString);
	}

	/**
	 * Counts bytes from startLoc up to the first zero or len. A len at or below startLoc gives 0,
	 * and so an empty description.
	 */
	private int getLengthOfDescription(byte[] buffer, int startLoc, int len)
	{
		int retVal = 0;
		for (int i = startLoc; i < len; i++)
		{
			if (buffer[i] == 0)
			{
				// We have found the length of the string
				return (retVal);
			}
			retVal++;
		}
		return (retVal);
	}

	/**
	 * Copies the zero-terminated description starting at startLocation, byte by byte, as chars 0
	 * to 255.
	 */
	private String getDescription(byte[] cBuffer, int startLocation, int len)
	{
		int i = 0;
		char[] retVal = null;
		String retStr = null;
		int lengthOfDescription = getLengthOfDescription(cBuffer, startLocation, len);

		try
		{
			retVal = new char[lengthOfDescription];
			int val;
			char retChar;
			for (i = startLocation; i < (lengthOfDescription + startLocation); i++)
			{
				// As soon as we hit a zero, we know that we have the whole string
				if (cBuffer[i] == 0)	
				{
					break;
				}
				// BUGBUG USING ONLY SINGLE BYTE
				val = 0;
				val = cBuffer[i] & (255);
				retChar = (char) val;
				retVal[i - startLocation] = retChar;	
			}
			retStr = new String(retVal);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return (retStr);
		}

		return (retStr);
	}

	// Reads three consecutive 32 bit little endian values: major, minor and revision.
	private void getVersion(byte[] versionBuffer, int startLocation, long[] versionArray)
	{
		// Each value is four little-endian bytes. Example: 05 00 00 00, 02 00 00 00, 0A 00 00 00
		// give 5, 2 and 10. The OR is done in int, so a top byte of 0x80 or more stores a negative
		// number.
		int b0 = versionBuffer[startLocation++] & (255);	
		int b1 = versionBuffer[startLocation++] & (255);	
		int b2 = versionBuffer[startLocation++] & (255);	
		int b3 = versionBuffer[startLocation++] & (255);	
		versionArray[0] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);

		b0 = versionBuffer[startLocation++] & (255);	
		b1 = versionBuffer[startLocation++] & (255);	
		b2 = versionBuffer[startLocation++] & (255);	
		b3 = versionBuffer[startLocation++] & (255);	
		versionArray[1] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);

		b0 = versionBuffer[startLocation++] & (255);	
		b1 = versionBuffer[startLocation++] & (255);	
		b2 = versionBuffer[startLocation++] & (255);	
		b3 = versionBuffer[startLocation] & (255);	
		versionArray[2] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);

	}

	/**
	 * Does nothing when no status bar was supplied to the constructor.
	 */
	private void statusUpdate(int increment, String message, String fileName)
	{
		if (statusBar != null)
		{
			statusBar.changeStatus(increment, message + " " + fileName);
		}
	}

	/**
	 * Blocks while the status reports 1, polling every 500 ms, and then returns the final status;
	 * 0 when there is no status bar.
	 */
	private int getCancelStatus()
	{
		int cancelled = 0;
		if (statusBar != null)
		{
			cancelled = statusBar.getCancelStatus();
			// As long as the wizard page has a modal status dialog present,
			// We just keep waiting here until we get the cancel or the status
			// dialog goes away.
			while (cancelled == 1)
			{
				try{Thread.sleep(500);}catch(Exception e){}
				cancelled = statusBar.getCancelStatus();
			}
		}
	
		return (cancelled);
	}

	private void overrideVariblesForDebug()
	{
	}

}
