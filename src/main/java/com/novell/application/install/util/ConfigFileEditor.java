package com.novell.application.install.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.BitSet;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class ConfigFileEditor extends Observable
{

    protected Vector lineVec = null;
	protected Vector orgVec = null;
    protected static Vector CFList;
    protected String configFileName;
    protected String configPath;
    protected int useCount;

    public final static String BEGIN = "BEGIN";
    public final static String MIDDLE = "MIDDLE";
    public final static String END = "END";

    //searchAdv options
    public final static int CASE_SENSITIVE = 0x1;
    public final static int CASE_INSENSITIVE = 0x2;
    public final static int INCLUDE_COMMENT = 0x4;
    public final static int EXCLUDE_COMMENT = 0x8;
    public final static int WHITE_SPACE_SENSITIVE = 0x10;
    public final static int WHITE_SPACE_INSENSITIVE = 0x20;
    public final static int WHOLE_WORD_COMPARE = 0x40;
    public final static int PART_WORD_COMPARE = 0x80;
    public final static int STRICT_ORDER_COMPARE = 0x100;  
	
    protected String backupExtension = "org";

    private PropertiesMsgFile mf = null;

    private static boolean setDebugFlag = false;
    private static boolean debugFlag = false;
    private static String debugLog = "Debug.txt";
    private static String logPath = null;
    public static ResponseFile rf = null;


    protected ConfigFileEditor()
    {
    }

    public void clearCFBuffer()
    {
	lineVec.removeAllElements();
	return;
    }

   
    /**
     * Paths are split on '\\', '/' and ':' and the parts are compared without case, so
     * "C:\\Sys\\a" matches "c:/SYS/A". Empty parts are dropped, so a doubled separator makes no
     * difference.
     */
    protected boolean doPathsMatch(String src, String opsrc)
    {
	String delim = "\\/:";
	StringTokenizer st1;
	StringTokenizer st2;	
	
	st1 = new StringTokenizer(src, delim, false);
	st2 = new StringTokenizer(opsrc, delim, false);
	
	if(st1.countTokens() != st2.countTokens())
	    return false;
	
	while(st1.hasMoreTokens())
	{
	    String s1 = st1.nextToken();
	    String s2 = st2.nextToken();
	    if(!s1.equalsIgnoreCase(s2))
	    {
		return false;
	    }
	}
	return true;
    }

	

    /**
     * <pre>
     * searchAdv
     * This call implements a more advanced search procedure for
     * this file.
     *   
     *  Search order will be top - bottom, starting at the first line.
     *
     * @param oneline - String to search for.
     * @param options - search switches.
     *
     * @return number of first 'hit', or -1
     * </pre>
     */

    public int searchAdv( String oneline,
			  int options)
    {
	return searchAdv(lineVec,
			 oneline,
			 0,
			 options);
    }


    public int searchOriginalAdv( String oneline,
			  int options)
    {
	return searchAdv(orgVec,
			 oneline,
			 0,
			 options);
    }


    public int searchAdv( String oneline,
			  int start,
			  int options)
    {
	return searchAdv(lineVec,
			 oneline,
			 start,
			 options);
    }


    public int searchOriginalAdv( String oneline,
			  int start,
			  int options)
    {
	return searchAdv(orgVec,
			 oneline,
			 start,
			 options);
    }


    /**
     * <pre>
     * searchAdv
     * This method does a search for a string with the given switches.
     * It searches the String vector, and returns the index of the first
     * matching line, starting at the "start" n'th entry of the vector,
     * or -1 if no line matches.
     *
     * The following switches may be defined:
     * 
     *	CASE_SENSITIVE			compare with case, default is case insensitive
     *	EXCLUDE_COMMENT			skip lines starting with ; or #
     *	INCLUDE_COMMENT			compare comment lines with the leading ; and # stripped
     *	WHITE_SPACE_SENSITIVE		compare the whole trimmed line instead of its tokens
     *	PART_WORD_COMPARE		the line (or token) only has to contain the searched for string (or token)
     *	STRICT_ORDER_COMPARE		(tokenized search only) on a mismatch, restart with the first searched for token
     *	 
     * In order to look for an empty line, an empty oneline is specified.
     *   
     *  Search order will be top - bottom.
     *
     * @param vector  - vector to do search on.
     * @param oneline - String to search for.
     * @param start   - first line to start search at.
     * @param options - search switches.
     *
     * @return number of first 'hit', or -1
     * </pre>
     */

    protected int searchAdv( Vector vector,
			     String oneline,
			     int start,
			     int options)
    {
	String delims = new String(" =\t\r\n");	//delimiters for tokens if tokenization done
        String searchStringTrimmed = null;		//set to the supplied string, trimmed
        boolean compareResult;				// whether the current line matches
        boolean isComment;				// line starts with ; or #
        
        StringTokenizer mystok=null;			//if tokenization done, this is the tokenized object
        StringTokenizer targmystok=null;		//this one is for the tokenized string we are searching for
        String mytok = null;					// will be set to one token from the split object
        String targmytok = null;				// will be set to one element of the current target string we searching for 
        String tempst = null;
        boolean onlyOwnLine = false;

        // The search string and each line are both upper-cased unless CASE_SENSITIVE is set, so
        // they compare in the same case.
        if( (options & CASE_SENSITIVE) == 0 ){		//check to see if case sensitive was selected, default is not
            searchStringTrimmed = oneline.trim().toUpperCase();
        } else {
            searchStringTrimmed = oneline.trim();		       
        }
        
        // if only own line, empty string to search for will suffice
        if( searchStringTrimmed.length() == 0 ){
        	onlyOwnLine = true;
        }

        //for each line of the file . . .
	for(int i=start;i<vector.size();i++)
	{        
	    compareResult=true;
	    isComment=false;

	    tempst = (String) vector.elementAt(i);
	    tempst = tempst.trim();

	    // An empty line only counts as a hit when the search string is empty too; otherwise blank
	    // lines fall through to the normal compare.
	    if( onlyOwnLine && (tempst.length() == 0) ){
	    	return i; //only asking to find an empty line, we found it
	    }
	    if( onlyOwnLine ){
	    	continue; //an empty search string finds only an empty line
	    }

	    if( (options & CASE_SENSITIVE) == 0 ){		// case is insensitive . . .
	    	tempst = tempst.toUpperCase();
	    }

	    // A comment is recognised only after trimming and case folding, so leading blanks before
	    // ';' or '#' still mark a comment here.
	    if( (tempst.indexOf(';') == 0) || (tempst.indexOf('#') == 0) ){
	    	isComment = true;
	    }

	    // interesting line, do checking based on options
	    if( (options & EXCLUDE_COMMENT) != 0 ){		// exclude comments from compare
		    if( isComment ){
		    	continue; 	// but we had a comment
		    }
	    } else { 									// include comment in the compare
		    // With neither comment flag set, comment lines are compared with their ';' or '#'
		    // still on them.
		    if( ((options & INCLUDE_COMMENT) != 0) && isComment ){
			    //strip the leading comment chars and the white space after them
			    while(tempst.length() > 0)
			    {
				// Repeated markers are all removed, e.g. ";; # key=1" becomes "KEY=1" before the
				// compare.
				if( (tempst.charAt(0) == ';' ) ||
				    (tempst.charAt(0) == '#') )
				{
				    tempst = tempst.substring(1).trim();
				} else {
				    break;
				}
			    }
	    	}	// include comments    
	    } // if not comments excluded, need to consider them . . . 	
		    
	    // whitespace and other token bearing characters are significant for compare - compare only strings as they exist
	    if( (options & WHITE_SPACE_SENSITIVE) != 0 ){	
	    	if( (options & PART_WORD_COMPARE) != 0 ){	//just a part of the line has to match
		    		compareResult = (tempst.indexOf(searchStringTrimmed) != -1);				
			} else {									//the whole line has to match
		    		compareResult = tempst.equals(searchStringTrimmed);				
			} 
		    	
	    } else {
	    	//not white space significant, compare tokens
	    	//tokenize both strings, then stretch (another) loop over each token for test
			    mystok  = new StringTokenizer(tempst, delims);
			    targmystok  = new StringTokenizer(searchStringTrimmed, delims);
			    
			    if( !mystok.hasMoreTokens() )	// skip blank line
			    {
			    	continue;
			    }
			    mytok = mystok.nextToken();
	       	    targmytok = targmystok.nextToken();
	       	    int targCount = targmystok.countTokens();	// searched for tokens after the first
	       	    
			    try {
			    	// Line tokens are walked forward and matched against search tokens in order. A
			    	// line token that does not match is skipped, so "A B" matches the line "A X
			    	// B". With STRICT_ORDER_COMPARE the search starts again from its first token
			    	// after any mismatch, the mismatching token included, so the line must hold the
			    	// search tokens as one unbroken run.
			    	do {
			    		boolean mismatch;
			    		if( (options & PART_WORD_COMPARE) != 0 ){	//token only has to contain the searched for token
			    			mismatch = (mytok.indexOf(targmytok) == -1);
			    		} else {									//whole token is required
			    			mismatch = !mytok.equals(targmytok);
			    		}
			    		
			    		if( mismatch ){
			    			if( ((options & STRICT_ORDER_COMPARE) != 0) && (targmystok.countTokens() < targCount) ){
			    				//a run broke off: this line token is tested again against the first searched for token
			    				targmystok = new StringTokenizer(searchStringTrimmed, delims);
			    				targmytok = targmystok.nextToken();
			    			} else if( !mystok.hasMoreTokens() ){	//no more line tokens, line does not match
			    				compareResult = false;
			    			} else {
			    				mytok = mystok.nextToken();
			    				if( (options & STRICT_ORDER_COMPARE) != 0 ){ 	//start over with the first searched for token
			    					targmystok = new StringTokenizer(searchStringTrimmed, delims);
			    					targmytok = targmystok.nextToken();
			    				}
			    			}
			    		} else {
			    			// The line matches once the last search token has been matched; any
			    			// line tokens after it are ignored.
			    			if( !targmystok.hasMoreTokens() ){	//all searched for tokens found
			    				break;
			    			}
			    			targmytok = targmystok.nextToken();
			    			if( !mystok.hasMoreTokens() ){	//tokens left to find but none on the line
			    				compareResult = false;
			    			} else {
			    				mytok = mystok.nextToken();
			    			}
			    		}
			    	} while( compareResult );	//for all tokens on the line
			    } catch (Exception e) {
			    	System.out.println("searchAdv Exception: match= " + compareResult +
			    			" line= " + i + " token1=" + mytok + " token2= " + targmytok);
			    	e.printStackTrace();
			    }
	    }	//if white space sensitive
	    
	    //only returning to look for the first result, if we found it, we got out. Return it now
	    if( compareResult ){
			return i;
	    } 
	    
	} // for all lines
	
	return -1;
    }


    /**
     * <pre>
     * This method does a search for a string. The string must not be null.
     * The String vector must be valid. If it is not valid, -1 is returned.
     * It searches the String vector, and returns the index of the first 
     * occurrence 
     * of that string, starting at the 0'th entry of the vector, or -1 if the 
     * string is not found.
     *   
     *  Search will be top - bottom
     *
     * @param oneline - String to search for.
     * @return number of first 'hit', or -1
     * </pre>
     */
    public int search( String oneline)
    {
	return search(lineVec, oneline, 0);
    }

    public int searchOriginal(String oneline)
    {
	return search(orgVec, oneline, 0);
    }

    /**
     * <pre>
     * This method does a search for a string. The string must not be null.
     * The String vector must be valid. If it is not valid, -1 is returned.
     * It searches the String vector, and returns the index of the first 
     * occurrence 
     * of that string, starting at the "start" n'th entry of the vector, or -1
     *  if the string is not found.
     *   
     *  Search will be top - bottom
     *
     * @param oneline - String to search for.
     * @param start   - first line to start search at.
     *
     * @return number of first 'hit', or -1
     * </pre>
     */
    public int search( String oneline,
		       int start)
    {
	return search(lineVec,
		      oneline,
		      start);
    }

    /**
     * <pre>
     * This method does a search for a string. The string must not be null.
     * The String vector must be valid. If it is not valid, -1 is returned.
     * It searches the String vector, and returns the index of the first 
     * occurrence 
     * of that string, starting at the "start" n'th entry of the vector, or -1
     *  if the string is not found.
     *   
     *  Search will be top - bottom.  Case insensitive
     *
     * @param oneline - String to search for.
     * @param start   - first line to start search at.
     *
     * @return number of first 'hit', or -1
     * </pre>
     */
    public int searchOriginal( String oneline,
		       int start)
    {
	return search(orgVec,
		      oneline,
		      start);
    }


    /**
     * <pre>
     * This method does a search for a string. The string must not be null.
     * The String vector must be valid. If it is not valid, -1 is returned.
     * It searches the String vector, and returns the index of the first 
     * occurrence 
     * of that string, starting at the "start" n'th entry of the vector, or -1
     *  if the string is not found.
     *   
     *  Search will be top - bottom.  Case insensitive
     *
     * @param linesList - vector to do search on.
     * @param oneline - String to search for.
     * @param start   - first line to start search at.
     *
     * @return number of first 'hit', or -1
     * </pre>
     */
    protected int search( Vector linesList,
			  String oneline,
			  int start)
    {
	if(start < 0)
	    start = 0;

	if(linesList != null)
	{
	    for(int i=start;i<linesList.size();i++)
	    {
		String tempst = (String) linesList.elementAt(i);

		if( tempst.toUpperCase().indexOf(oneline.toUpperCase()) !=  -1)
		{
		    return i;
		}


	    }

	    return -1;

	} else {
	    return -1;
	}
    }


    /**
     * <pre>
     * This method does a search for a tokenised string. The tokens must not be
     * null.
     * Tokens are compared case insensitive. 
     * The String vector must be valid. If it is not valid, -1 is returned.
     * It searches the String vector, and returns the index of the first 
     * line starting with all the given tokens, starting at the "start"
     * n'th entry of the vector, or -1 if no such line is found.
     *   
     *  Search will be top - bottom
     *
     * @param oneline - tokens to search for.
     * @param start   - first line to start search at.
     *
     * @return number of first 'hit', or -1
     * </pre>
     */
    public int search( String[] oneline,
		       int start,
		       boolean endswithspace)
    {
	return search(lineVec, oneline, start, endswithspace);
    }

    public int searchOriginal( String[] oneline,
		       int start,
		       boolean endswithspace)
    {
	return search(orgVec, oneline, start, endswithspace);
    }    
    
    /**
     * A line is a hit when its leading tokens equal all the given tokens, in order and ignoring
     * case. For example {"load","x"} matches "LOAD X.NLM;" only if the second token is exactly
     * "x"; further tokens on the line do not matter. The endswithspace flag is not read.
     */
    protected int search( Vector linesList,
			  String[] oneline,
			  int start,
			  boolean endswithspace)
    {
	// ';' is a separator here, so a trailing ";comment" does not join the last token.
	String delim = new String(" ;=\t\r\n"); //what separates tokens in string
	StringTokenizer st;
	
	if(start < 0)
	    start = 0;

	if(linesList != null)
	{
	    for(int i=start;i<linesList.size();i++)
	    {
		String tempst = (String) linesList.elementAt(i);

		st = new StringTokenizer(tempst, delim);
		for(int k=0; k < oneline.length; k++)
		{
		    if(st.hasMoreTokens())
		    {
			String next = st.nextToken();

			if(!next.equalsIgnoreCase(oneline[k]))
			{
			    break;
			}
			
			// The line is returned only when every given token has been checked. A line with fewer
			// tokens than the array is not a hit.
			if((k+1) == oneline.length) 
			    return i;
		    
		    } // has more tokens
		} // for
		
	    } // for

	} // if

	return -1;
    }

    
    public boolean isCommentLine(int lineNum)
    {
	return isCommentLine(lineVec, lineNum);
    }

    public boolean isCommentLineOriginal(int line)
    {
	return isCommentLine(orgVec, line);
    }
    /**
     * ';' and '#' must be in the first column, with no blanks before them. REM may be indented and
     * may be in any case, as long as it is the first whole token.
     */
    protected boolean isCommentLine( Vector linesList,
				     int lineNum)
    {
	// Comment lines start with ';', '#' or REM
	if((linesList != null) && (lineNum >= 0) &&
	   (lineNum < linesList.size()))
	{
	    String tmps = (String)linesList.elementAt(lineNum);

	    // check for ';' or '#'
	    if( (tmps.length() > 0) &&
	        ((tmps.charAt(0) == ';') || 
	         (tmps.charAt(0) == '#')) )
	    {
		return true;
	    }

	    //check for REM...
	    StringTokenizer st = new StringTokenizer(tmps);

	    if( st.hasMoreTokens() )
	    {
		if(st.nextToken().toUpperCase().equals("REM"))
		    return true;
	    }
	}

	return false;
    }

    public String readLine(int i)
    {
	return readLine(lineVec, i);
    }
    public String readLineOriginal(int i)
    {
	return readLine(orgVec, i);
    }
    /**
     * An index past the end gives null. Negative indexes are not checked here.
     */
    protected String readLine( Vector linesList,
			       int i)
    {
	if((linesList != null) &&
	   (i < linesList.size()))
	{
	    return (String)linesList.elementAt(i);
	}
	return null;
    }

    /**
     * An index at or past the end appends the line instead of replacing one, so writing at line 99
     * of a 10-line buffer adds it as line 10. A negative index gives -1.
     */
    public int writeLine( String one,
			  int line)
    {
	try
	{
	    if((lineVec.size() - 1) < line)
	    {
		lineVec.addElement(one);
	    } else {
		lineVec.setElementAt(one,
				     line);

		printDebug("writeLine","Wrote " + one + " to " +
                configFileName + ", path " + configPath);

	    }
	    return 0;
	}
	catch(ArrayIndexOutOfBoundsException e)
	{
	    return -1;
	}
    }

    /**
     * <pre>
     * This method inserts a line into the vector. If the line specified 
     * exceeds
     * the current size of the list, then it will be added to the end.
     * 0 is returned on success, -1 if the line number is invalid.
     *
     * </pre>
     */

    public int insertLine( String one,
			   int line)
    {
        return insertLine(one,line,true);
    }


    /**
     * Same rule as writeLine: an index past the end appends, and a negative index returns -1.
     * logFile only controls the debug trace.
     */
    public int insertLine( String one,
			   int line, boolean logFile)
    {
	try
	{
	    if((lineVec.size() - 1) < line)
	    {
		lineVec.addElement(one);
	    } else {
		lineVec.insertElementAt(one,
					line);
	    }
	    if (logFile){
            printDebug("insertLine","Insert " + one + " to " +
               configFileName + ", path " + configPath);
	    }
	    return 0;
	}
	catch(ArrayIndexOutOfBoundsException e)
	{
	    return -1;
	}
    }
    /**
     * This method inserts the line after the given string.
     */

    public abstract int insertLine( String aLine, String afterStr);
    public int deleteLine(int line)
    {
	try
	{
	    lineVec.removeElementAt(line);

            printDebug("deleteLine","Deleted line " +
              line + " from " + configFileName + ", path " + configPath);

	    return 0;
	}
	catch(ArrayIndexOutOfBoundsException e)
	{
	    return -1;
	}
    }

    /**
     * useCount is shared by every user of this editor. The file is written on every close, but the
     * editor leaves CFList only when the count reaches zero, and only that last close reports the
     * flush result.
     */
    public int close()
    {
	int retVal;

	this.useCount--;

	printDebug("close","Closing file " + this.configFileName
                           + ", path " + this.configPath
                           + ", useCount " + this.useCount);

	retVal = flush();
	if(useCount == 0)
	{
	    CFList.removeElement(this);
	    return retVal;
	}
	return 0;
    } 

    public int flush()
    {
    if (configPath.startsWith("netware://"))
    {
        return remoteFlush();
    }
    
	boolean setAttribs = false;
	NINativeRoutines nr = new NINativeRoutines();
	java.util.BitSet noPermsAttrs = null;

	String actualPath;
	String sep = System.getProperty("file.separator");
	// A separator is added only when neither part supplies one at the join, e.g. "SYS:\\etc" +
	// "a.cfg" gives "SYS:\\etc\\a.cfg" on a '\\' system.
	if((!configPath.endsWith(sep)) && (!configFileName.startsWith(sep)))
	{
	    actualPath = configPath + sep + configFileName;
	} else {
	    actualPath = configPath + configFileName;
	}

	BufferedWriter bw = null;
	try
	{
	    String crlf = System.getProperty("line.separator");

	    File myfile = null;
	    File backupfile = null;

	    try {
		myfile = new File(actualPath);

		// if file exists, rename it to a backup
		if(myfile.exists())
		{
		    String temp = actualPath;
		    String orgpath; 
		    int end; 
		    int i;

		    //find last period . . .
		    i = actualPath.lastIndexOf(".");
		    if(i < actualPath.length() - configFileName.length())
			i = -1;	// the period is in a folder's name, not in the file's
		    if(i == -1)
		    {
					// no period, easy, just append "." and the backup extension
			end = temp.length();
			orgpath = temp.substring(0,end);
			orgpath = orgpath + ".";
			orgpath = orgpath + backupExtension;

		    } else {
					// period. Replace the extension with the backup extension
	                end = i + 1; //end at the period
		        orgpath = temp.substring(0,end);
			orgpath = orgpath + backupExtension;

		    }
		    
		    backupfile = new File(orgpath);

		    // A read-only file has attribute bit 4 set on a copy of its attributes before the
		    // rename. The backup then gets the original attributes, and the new file gets them
		    // again after it is written.
		    if(!nr.getStreamAttributes(myfile.getPath()).get(4)) {
			setAttribs = true;
			noPermsAttrs = nr.getStreamAttributes(myfile.getPath());
			BitSet tempAttribs = (BitSet)noPermsAttrs.clone();
			tempAttribs.set(4);
			nr.setStreamAttributes(myfile.getPath(), tempAttribs);
		    
		    }
		    myfile.renameTo(backupfile);
		    if(setAttribs == true && noPermsAttrs != null)
	
			nr.setStreamAttributes(backupfile.getPath(), noPermsAttrs);
		} 
		
	    } catch (StringIndexOutOfBoundsException e) {
		    System.out.println(e);
	    } catch (NullPointerException e) {
		    System.out.println(e);
	    }

	    // open to write / create
	    bw = new BufferedWriter(new FileWriter(actualPath));


	    if(lineVec != null)
	    {
		for(int j=0;j<lineVec.size();j++)
		{
		    String tmps = (String) lineVec.elementAt(j);
		    if(tmps != null)
		    {
			bw.write(tmps,0, tmps.length());

			// A line that already ends in the platform line separator is written as it is. Any
			// other line gets one appended, so every line ends in exactly one separator. Null
			// entries are skipped.
			if ( ! tmps.endsWith(crlf))
			{
			    bw.newLine();
			}
		    }
		}
	    }

	    bw.close();

	    if(setAttribs == true && noPermsAttrs != null)
		nr.setStreamAttributes(actualPath, noPermsAttrs);

	    return 0;
	}
	catch(IOException e)
	{
	    try { if(bw != null) bw.close(); } catch(IOException ce) { }
	    return -1;
	}
    }

    private int remoteFlush()
    {
        boolean setAttribs = false;
        AuthenticationSession authSession = new AuthenticationSession();
        java.util.BitSet noPermsAttrs = null;
        OutputStream outStream = null;
        BufferedWriter bw;
        
        authSession.setLoginDescription(myGetMessage("RemoteNLMProxy.srcDescription", configPath));
        authSession.setServerName(getServerNameFromPath(configPath));
        authSession.setDomainType(1);
        authSession.setPromptFlag(false);
        LoginPrompter loginPrompter = new LoginPrompter(authSession);
        
        FileLocation remoteLocation = new FileLocation(configPath, loginPrompter, new DiskPrompter());
        remoteLocation.setPath(configPath);
        try
        {
            remoteLocation.validate(false, false);
        }
        catch (Exception e)
        {
            System.out.println( "ConfigFileEditor.remoteFlush" +
                                ":We were unable to validate remote location: " +
                                configPath);
            e.printStackTrace();
            return -1;
        }
        
        // if file exists, rename it
        
        try
        {
            // The backup is named the same way as in flush, using only the file name. An exception
            // during the backup rename is caught and ignored, so the write still goes ahead.
            if(remoteLocation.fileExists(configFileName))
            {
                String orgpath;
                String temp = configFileName;
                
                // find last period . . .
                int i = configFileName.lastIndexOf(".");
                if(i == -1)
                {
                    // no period, easy, just append "." and the backup extension
                    int end = temp.length();
                    orgpath = temp.substring(0,end);
                    orgpath = orgpath + ".";
                    orgpath = orgpath + backupExtension;
                    
                } else {
                    // period. Replace the extension with the backup extension
                    int end = i + 1; //end at the period
                    orgpath = temp.substring(0, end);
                    orgpath = orgpath + backupExtension;
                }

                remoteLocation.rename(configFileName, orgpath);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            outStream = remoteLocation.getOutputStream(configFileName);
            // If the file cannot be opened, attribute bits 1, 2, 3 and 4 are set when any of bits
            // 1, 3 or 4 is clear, and the open is tried once more. The original bits are put back
            // after the write.
            if (outStream == null)
            {
                System.out.println("ConfigFileEditor.remoteFlush" + 
                                    ":Unable to open file: " +
                                    configFileName + 
                                    " Reseting bits.");
                

                noPermsAttrs = remoteLocation.getStreamAttributes(configFileName);
                if ( !noPermsAttrs.get(3) ||
                     !noPermsAttrs.get(1) ||
                     !noPermsAttrs.get(4))
                {
                    BitSet setAttrs = new BitSet();
                    
                    setAttrs.set(3);
                    setAttrs.set(4);
                    setAttrs.set(1);
                    setAttrs.set(2);
                    
                    remoteLocation.setStreamAttributes(configFileName, setAttrs);
                    setAttribs = true;
                }
                outStream = remoteLocation.getOutputStream(configFileName);
                if (outStream == null)
                {
                    System.out.println( "ConfigFileEditor.remoteFlush" +
                                        ":Unable to open file: " +
                                        configFileName);
                    System.out.println( "ConfigFileEditor.remoteFlush" +
                                        ":Unable to open file at path(2): " +
                                        remoteLocation.getPath());
                    return -1;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println( "ConfigFileEditor.remoteFlush" +
                                ":Unable to open file: " +
                                configFileName);
            System.out.println( "ConfigFileEditor.remoteFlush" +
                                ":Unable to open file at path: " +
                                remoteLocation.getPath());
            e.printStackTrace();
            return -1;
        }
        
        try
        {
            // open to write / create
            bw = new BufferedWriter(new OutputStreamWriter(outStream));
        
            String crlf = System.getProperty("line.separator");
        
            if (lineVec != null)
            {
                for(int j=0;j<lineVec.size();j++)
                {
                    String tmps = (String) lineVec.elementAt(j);
                    if(tmps != null)
                    {
                        bw.write(tmps, 0, tmps.length());
                        
                        if ( !tmps.endsWith(crlf))
                        {
                            // if line doesn't end with crlf, add it		    
                            bw.newLine();
                        }
                    }
                }
            }
            
            bw.close();
            
            if (setAttribs == true && noPermsAttrs != null)
                remoteLocation.setStreamAttributes(configFileName,
                        noPermsAttrs);
            
            return 0;
        }
        catch (Exception e)
        {
            try { outStream.close(); } catch (Exception ce) { }
            return -1;
        }
    }

    public void setBackupExtension(String ext)
    {
		backupExtension = ext;
    }
 
    protected void callBack()
    {
	notifyObservers(this);
    }

    /**
     * When ch is "\\", each backspace, tab, newline, form feed or carriage return is replaced by a
     * backslash and its letter, so a tab becomes the two characters "\\t". For any other ch the
     * string is returned unchanged.
     */
    protected String removeEscapeSequences( String original,
					    String ch)
    {
	String[] what =
	{
	    "\b",
	    "\t",
	    "\n",
	    "\f",
	    "\r"
	};

	 char[] letters =
	{
	    'b',
	    't',
	    'n',
	    'f',
	    'r'
	};

	 String out = new String(original);
	 
	 if(ch.equals("\\"))
	 {
	     for(int i=0;i < what.length ;i++)
	     {
		 StringBuffer sb = new StringBuffer(out.length());
		 int end;

		 // Each pass of this loop copies the text up to the next occurrence and the escape, then
		 // jumps past that occurrence. When no occurrence is left, the rest of the text is copied
		 // and the loop ends.
		 for(int j=0;j<out.length();j++)
		 {
		     end = out.indexOf(what[i],j);

		     if(end == -1)
		     {
			 end = out.length();
			 sb.append(out.substring(j, end));
			 j = end;
			 continue;
		     }

		     sb.append(out.substring(j, end));
		     sb.append( ch);
		     sb.append(letters[i]);
		     j=end;
		 }
		 out=sb.toString();
	     }

	 }

	return out; 
    }

    protected static String buildRemotePath(String serverName, String localPath)
    {
    
        /**
         * If we are on a NetWare server, we need to check to see if the
         * localPath is really local.
         */
        if (com.novell.application.install.util.Util.getOStype() == 1)
        {
            NINativeRoutines nRoutines = new NINativeRoutines();
            String hostName = nRoutines.getHostName();
            if ((hostName != null)    &&
                (!hostName.equals("")) &&
                hostName.equalsIgnoreCase(serverName))
                return localPath;
        }
        
        
        StringTokenizer st = null;
        String separators = "/\\:";
        String tempToken = null;
        String prefix = "netware://Servers/";
        String remotePath = prefix + serverName + "/FileSystem";
        
        
        
        st = new StringTokenizer(localPath, separators);
        while (st.hasMoreTokens())
        {
            tempToken = st.nextToken();
            if ((tempToken != null) && 
                (!tempToken.equals("")))
            {
                remotePath = remotePath + "/" + tempToken;
            }
        }
        
        return remotePath;
    }
    
    protected String myGetMessage( String key,
                                   String osVar)
    {
        if (mf == null)
            mf = new PropertiesMsgFile();
        Object[] args=null;
            
            if (osVar == null)
                return mf.getMessage(key);
            
            args = new Object[1];
            args[0] = osVar;
            return mf.getMessage(key, args);
    }

    protected String getServerNameFromPath( String srcPath)
    {

        if ((srcPath == null) ||
            (srcPath.equals("")))
            return null;
        
        if (!srcPath.startsWith("netware://Servers/"))
            return null;
        
        String separators = "/";
        
        StringTokenizer st = null;
        String tempToken = null;
        String retVal = null;
        
        st = new StringTokenizer(srcPath, separators);
        while (st.hasMoreTokens())
        {
            tempToken = st.nextToken();
            if (tempToken.equals("Servers"))
            {
                if (st.hasMoreTokens())
                    retVal = st.nextToken();
                else
                    retVal = null;
                
                if ((retVal != null) && retVal.equals(""))
                    retVal = null;
                
                return retVal;
            }
        }
        
        return null;
    }

   /**
    * The response file is read only on the first call. After that the debug setting and log path
    * are fixed for every editor, because the fields are static.
    */
   static void printDebug( String calledMethod,
                           String calledDebugString)
    {
	
        if (!setDebugFlag)
        {
            rf = ToolKit.getDefaultToolKit().getResponseFile();
            String value = rf.getString("Debug", "Print ConfigFile Data");
            
            if (value != null)
            {
                // Only the value "true", in any case, turns the trace on; any other value leaves
                // it off.
                if (value.toLowerCase().equals("true"))
                    debugFlag = true;
            }
            
            value = rf.getString("Debug","Log File");
            
            if (value != null)
                debugLog = value;
            
            
            FileLocation fl = ToolKit.getDefaultToolKit().getLogLocation();
            
            // The log file is placed in the toolkit log directory; a "Log File" entry only changes
            // the file name.
            logPath = fl.getLocalPath() + Util.getFileSeparator() + debugLog;
            
            setDebugFlag = true;
        }
        
        if(debugFlag)
        {
            /*******************************************************************
             * Write the message to the debug log wrapped in an Exception
             ******************************************************************/
            Util.printToFile(new Exception( "\r\n===========================" +
                                            "\r\nConfigFileEditor." + calledMethod +
                                            ": " + calledDebugString), logPath);
        }
    }

}
