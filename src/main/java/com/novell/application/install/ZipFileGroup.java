package com.novell.application.install;

import com.novell.application.install.util.CopyEngine;
import com.novell.application.install.util.CpData;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.InstallLog;
import com.novell.application.install.util.RemoteNLMProxy;
import com.novell.application.install.util.RemoteResponse;
import com.novell.application.install.util.RetryPrompter;
import com.novell.application.install.util.ToolKit;
import com.novell.application.install.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A Zip File Group which contains a specific zip file
  * from which will be decompressed the components awaiting
  * installation on a target installation location.
  */
public class ZipFileGroup extends FileGroup implements Serializable
{
	/**
	 * Fixed serialization identity; changing it makes previously serialized groups unreadable.
	 */
	static final long serialVersionUID = 981334561725126991L;

	/** The zsp file list will be built in this vector. It is used by the
	  * nodeAddCustom method when it is unzipping the zip file to determine if
	  * the current file is in the zsp file set. Files that are in it are
	  * skipped there and unzipped from the zsp file afterwards.
	  */
	private transient Vector zspVec = null;

	/** Public constructor sets type to be Zip type.
	  */
	public ZipFileGroup()
	{
		super();
		// Archive type 0 marks a zip group; dbValidate forces it back to 0 if another type was
		// stored.
		setArchiveType(0);
	}

	/** nodeAddCustom - decompresses the archive located at the source location
	  * of this group into the destination location.
	  * @param destProxy - the destination location to put the zip contents.
	  * @returns 1 if cancelled, otherwise the copy status.
	  */
	public int nodeAddCustom(InstallLocationProxy destProxy) throws InstallException
	{

		String filename = "";
		String internalFilename = "";

		initialize();

		String localBuf;
		
		// The base class decides whether this group is to be installed at all. Any result other
		// than 1 ends the call with 0 and no unzip.
		int result = super.nodeAddCustom(destProxy);
		if(result != 1)
			return 0;

		// The archive is always read from the source side. A proxy still flagged as a destination
		// is flipped to source before its FileLocation is taken.
		InstallLocationProxy sourceProxy = getSourceLocation(true);
		if (!sourceProxy.source())
		{
			// The archive's location has to be evaluated as a source location
			sourceProxy.unSetDestination();
			sourceProxy.setSource();
		}

		
		FileLocation fileLocation = sourceProxy.getFileLocation();
		FileLocation destFileLocation = destProxy.getFileLocation();

		InputStream fileStream = null;
		ZipInputStream zip_stream = null;

                String arcFilename = "";
		int copy_state = 0;

		CopyEngine copyEngine = new CopyEngine();
                long copy_total = 0;

		int rc = 0;

		ZipEntry zip_entry = null;

		long size = 0;	// size of the current entry
		long entryTime;
		String prompt = "";
        
        retryPrompter = Driver.getRetryPrompter();

        InstallStatus status = Driver.getInstance().getStatus();

		Date tmpDate;
                BitSet fileAttr = new BitSet();

                // Attribute source: 2 takes the destination proxy's attributes, 1 takes this
                // group's file flags, and anything else uses a default set of bits 1 to 4.
                int attrLoc = getAttributeLocation();
		if(attrLoc == 2)
                {
                	fileAttr = destProxy.getFileAttributes();
		}
                else if (attrLoc == 1)
                {
                	fileAttr = getFileFlags();
                }
                else
                {
                	fileAttr.set(3);
                	fileAttr.set(4);
                	fileAttr.set(1);
               		fileAttr.set(2);
                }

		//look for .zsp file containing list of files to be unzipped from it instead of the zip file.
		boolean zspFile = zspFilePresent(fileLocation);
		
		if(zspFile)
		{
			generateZspFileList(fileLocation);
		}
		
		//*******Begin SpeedCopy code **********
		//look for speedCopy
                if( (!errorMode) && (Util.evaluateSpeedCopy(getUseSpeedCopy(), fileLocation, destFileLocation)))
                {
			System.out.println("ZipFileGroup.nodeAddCustom:The speedcopy condition has been met.");
			
			int speedResult = nodeAddCustomSpeedCopy( Util.buildNJCLServerToServerSourcePath(fileLocation), destFileLocation, /*setUnZipCnt*/ true, fileAttr, status, destProxy);

                        // 1 means cancelled and is passed up unchanged. 0 means the remote side
                        // already expanded the zip, so only the zsp part is left to unzip.
                        if(speedResult == 1)
                        {
                        	return speedResult;
                        }
			else if(speedResult == 0) //success
			{
				return unzipZspFile(fileLocation, destFileLocation, status);
			}
                        else //speed copy error
                        {
                                // Any other result switches to the local copy below. DoFastCopy is
                                // set to "0" so other groups also skip the fast path.
                                errorMode = true;
                                Util.displayMessageBox(myGetMessage("FileGroup.CopyFallback"));
				System.out.println("ZipFileGroup.nodeAddCustom:We are falling through to normal copy after speed copy error.");
				CpData.setData("DoFastCopy", "0");
                        }
                }
                //********End SpeedCopy code **********

		state = 0;
		copyEngineState = 0;

	                // result is not changed inside the loop. It only ends by a return: on success,
	                // on cancel, or when the user declines a retry.
	                while (result == 1)
        	        {
				copy_total = 0;

				copyEngine.setDataCnt(0);
				try
				{
					state=1;
                                        // Preset to 4 so that any failure before the engine runs
                                        // (opening the archive or the zip stream) still reaches
                                        // the retry prompt in the catch.
                                        copy_state=4;   // in case an error occurs...
					//need to open the source file and get handle to it for use by 
					//the CopyEngine in the sourceStream parameter.
					fileStream = fileLocation.getInputStream(getArchiveName());
					if(fileStream == null)
					{
						throw new InstallException(myGetMessage("FileGroup.SrcFileOpenError", getArchiveName()));
					}

					// state records how far the attempt got. The catch uses it to pick the prompt
					// text: 1 means the archive open failed, 2 means the zip stream failed, 3
					// means a copy failed.
					state=2; // copy_state is still set to 4 (causes prompt)
					zip_stream = new ZipInputStream(fileStream);
					if(zip_stream == null)
					{
						throw new InstallException(myGetMessage("FileGroup.ZipOpenError", getArchiveName()));
					}
		                        char sep = destFileLocation.getPathSeparator();
		                        String separator = new Character(sep).toString();

		                        String addFileString = "";


		 			// The file list opened here is closed both on success and in the catch, so a
		 			// retry starts a fresh list.
		 			openFileListZipStream(2);

                                        tmpDate = null;
                                        zip_entry = null;
                                        internalFilename = "";
                                        entryTime = 0;

                                        try
					{
		                                zip_entry = zip_stream.getNextEntry();
					}catch (Exception zipErr)
					{
						Util.dumpException(zipErr);
		                                copy_state = 4;
                                                throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
					}
		                        while(zip_entry != null)
		                        {
						// Only one leading separator is removed; for example, "/bin/a.nlm" becomes
						// "bin/a.nlm".
						internalFilename = removeSlash(zip_entry.getName());
						if(internalFilename == null)
						{
							internalFilename = "";
						}

					         // Convert path separators to the correct for this platform.
				        	 // Might be different than what is in the current filename in Zip Entry.
		        			if(sep == '/') //our install platform uses '/' in path separator
						{
							internalFilename = internalFilename.replace('\\', sep);
						}
		        			else //our install platform uses '\' in path separator
						{
							internalFilename = internalFilename.replace('/', sep);
						}

						// Entries whose path refers to a parent directory would be placed
						// outside the destination and are not extracted.
						if(hasParentReference(internalFilename, sep))
						{
							System.out.println("ZipFileGroup.nodeAddCustom:Skipping entry outside destination: " + internalFilename);
                                                        try
							{
								zip_entry = zip_stream.getNextEntry();
							}catch (Exception zipErr)
			                                {
								Util.dumpException(zipErr);
								copy_state = 4;
                                                		throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
			                                }
							continue;
						}

						// Determine if we have a directory or a file to process
						boolean isDir = zip_entry.isDirectory();

						String[] filenameArr = getPathAndFileName(internalFilename, isDir);
						if (filenameArr == null)
						{
							filenameArr = new String[2];
							filenameArr[0] = "";
							filenameArr[1] = "";
						}
							
						// An excluded directory skips only the current entry; later entries are
						// still examined one by one.
						if(excludeDirectory(filenameArr[1]))
						{
                                                        try
							{
								zip_entry = zip_stream.getNextEntry();
							}catch (Exception zipErr)
			                                {
								Util.dumpException(zipErr);
								copy_state = 4;
                                                		throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
			                                }
							continue;
						}

						// Create the directory if it does not exist.
						// Note: if a file is being processed, it's path component will be created
		                                localBuf = destFileLocation.getPath();
		                                // createDirectories changes the path held by
		                                // destFileLocation, so the original path is saved in
		                                // localBuf and restored below.
		                                rc = createDirectories(destFileLocation, localBuf, filenameArr[1], separator);

                                                String existFlag = "0";

			        			// Check to see if the directory was previously created relative to the destination path.
		                                if(rc == 0)
						{
							// Determine if this file actually exists. If it does, modify value for library commit.
							if( (!zip_entry.isDirectory()) && ( (destFileLocation.fileExists(filenameArr[0])) && (ToolKit.getDefaultToolKit().getInstallMode() != 3)) )
			                                {
			                                        existFlag = "1";
							}
			                        }
		                                // Reset the path to the original (if directories were created and the tree is to be built
						// in subsequent pieces.
		        			destFileLocation.setPath(localBuf);

                                                // Do not add Directories to the File List. Only valid files listed for removal.
                                                if(zip_entry.isDirectory())
						{
                                                        try
							{
								zip_entry = zip_stream.getNextEntry();
							}catch (Exception zipErr)
			                                {
								Util.dumpException(zipErr);
								copy_state = 4;
                                                		throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
			                                }
							continue;
						}

						// Add the file to the File List.
		                                addFileString = destFileLocation.getPath() + sep + internalFilename;
		                                addFileToStringFileList(addFileString, existFlag);

						// Acquire the size of the current source file.
		                                size = zip_entry.getSize();
		                                // getTime returns -1 when the entry has no time, which
		                                // yields a Date just before the epoch.
		                                entryTime = zip_entry.getTime();
		        			tmpDate = new Date(entryTime); // Java time methods are ms time

						// Files listed in the zsp file are skipped here; they are unzipped from the zsp file later.
						if(!zspFile || (zspFile && !isFileInZsp(internalFilename)))
						{
							// Copy current file.
							state=3;    // so copy_state is ignored
		                                	copy_state = copyEngine.copy(fileLocation, destFileLocation,
		                                                                     zip_stream, filenameArr[1], filenameArr[0], size,
		                                                                     status, tmpDate, fileAttr, false, this, result, false);
 
							// 1 is a user cancel and returns at once, after closing the streams. 4
							// is turned into an exception so the retry prompt handles it.
							if(copy_state == 1)
							{
								try { zip_stream.close(); } catch (IOException closeErr) { }
								closeFileListZipStream();
				                        	return copy_state;
							}
							else if(copy_state == 4)
							{
                                                		throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
							}  // copy succeeded ..
							// copy_total is only used for the log line after the loop.
							copy_total += copyEngine.getCopyCount();
						}
		                                // Get the next entry from the Zip stream.
                                                try
						{
		                                	zip_entry = zip_stream.getNextEntry();
						}
						catch (Exception zipErr)
		                                {
							Util.dumpException(zipErr);
							copy_state = 4;
                                                	throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
		                                }
		                        }
					zip_stream.close();
					closeFileListZipStream();
					// The file list is handed to the destination's IP location only after every
					// entry has been processed, then dropped.
					setFileListInIP(destProxy.getIPLocation());
					setFileList(null);
 
					System.out.println("ZipFileGroup.nodeAddCustom:Bytes copied for ZipFileGroup ," 
						+ getName() + ", zip file: ," + getArchiveName() +
						", is: ," + copy_total + ", SP size: ," + getFinalSize());

					// The zsp is unzipped after the main archive. Its files were skipped above and
					// are written without overwriting.
					return unzipZspFile(fileLocation, destFileLocation, status);
				} //end try
				catch(Exception e)
				{
					System.out.println("ZipFileGroup.nodeAddCustom: Threw an exception and caught it ....." + e);
					try
					{
						// The partial file list is discarded so a retry does not list the same
						// entries twice.
						setFileList(null);
						e.printStackTrace();
						if(state==1)
							fileStream.close();
						if(zip_stream != null)
							zip_stream.close();
						closeFileListZipStream();
					}
					catch(Exception closeErr)
					{
					}
	
					// Only failures flagged 4 lead to a prompt. Other exceptions go back round the
					// loop without asking.
					if(copy_state == 4)
					{
		                                // The bytes already reported for the failed attempt are
		                                // subtracted, so the progress bar does not count them
		                                // again on retry.
		                                int dataCnt = copyEngine.getDataCnt();
                		                if(dataCnt != 0)
							if (status != null)
								status.incrementStatus(0 - dataCnt);
		                                switch(state)
                		                {
		                                        case 1: //fileLocation.getInputStream error
                		                                 prompt = myGetMessage("FileGroup.SrcFileOpenError", getArchiveName());
        		                                         break;
	                	                        case 2: //new ZipInputStream error
                        			                 prompt = myGetMessage("FileGroup.SrcFileOpenError", getArchiveName());
		                                                 break;
                	        	                case 3: //copy error
                        		                         // In state 3, the engine's own state says which step
                        		                         // of the single-file copy failed.
                        		                         copyEngineState = copyEngine.getState();
	        			                         filename = copyEngine.getDestinationFile();
                                                                 arcFilename = getArchiveName();
		                	                         switch(copyEngineState)
                	        	                         {
		                                                        case 1:
                                                			         prompt = myGetMessage("FileGroup.InvalidParameter");
			                                                         break;
                                                                	case 2:
		                                                                 prompt = myGetMessage("FileGroup.CreateDirError", filename, arcFilename);
                        		                                         break;
                                	                                case 3:
                                                        	                 prompt = myGetMessage("FileGroup.ZipDestOpenError", filename);
			                                                         break;
				                                        case 4:
                                                			         prompt = myGetMessage("FileGroup.ZipSrcFileOpenError", internalFilename, arcFilename);
		                                                                 break;
                		                                        case 5:
		                                                                 prompt = myGetMessage("FileGroup.DestFileWriteError", filename);
        		                                                         break;
                		                                        case 6:
						                                 prompt = myGetMessage("FileGroup.DestFileCloseError", filename);
                                				                 break;
		                                        	        default:
		                                               		         prompt = myGetMessage("FileGroup.ZipExpandError", getArchiveName());
                        		                                         break;
		        	                                 } //end switch(copyEngineState)
				                                 break;
                                        		default:
                                                		 prompt = myGetMessage("FileGroup.ZipExpandError", getArchiveName());
			                                         break;
                        		        } // end switch(state)
			                        // A full disk replaces whatever message was chosen above,
			                        // because retrying does not help until space is freed.
			                        if(outOfDiskSpace(destFileLocation))
                			        {
									prompt = myGetMessage("FileGroup.OutOfDiskSpaceError", destFileLocation.getPath());
			                        }
			                        System.out.println("About to instantiate retry prompter ..............");
                			        int choice = retryPrompter.prompt(prompt + " " + myGetMessage("FileGroup.ZipPrompt"));
                        			// Choice 3 gives up on this group without error, and choice 1
                        			// cancels. Any other choice retries from the start of the
                        			// archive.
                        			if(choice == RetryPrompter.SKIP)
                                			return 0; /* false means not needing the busy loop
                                                			 * to continue executing
                                                			 */
		                      	 	else if(choice == RetryPrompter.CANCEL)
        	                        		return 1; //busy loop cancel.
                			        //allow fall thru to loop-around for retry
			                        try
			                        {
			                                // Both locations are cleared and revalidated before
			                                // the retry. Only the destination may create
			                                // directories, and errors here are ignored so the
			                                // retry still runs.
			                                destFileLocation.reset(new BitSet()); // clears all bits
			                                fileLocation.reset(new BitSet()); // clears all bits
			                                destFileLocation.validate(true /*setDestination*/,true /*createDir*/);
			                                fileLocation.validate(true /*setDestination*/, false /*createDir*/);
			                        }
			                        catch (Exception ex) { }
					} // end if(copy_state == 4)
			} //end catch
		} // end while(result == 1)
		return copy_state;
	}

	/** Utility to remove a leading "/" or "\" from a path that is 
	  * part of the installation path or a constructed path thereby
	  * which is not needed to be specified in the install path of
	  * of a location / directory.
	  * @param filename - filename string to have a leading '/' or '\' removed.
	  * if it is null, empty or contains only a '/' or '\', an empty string is returned.
	  * @returns String - returns the updated filename string.
	  */
	private String removeSlash(String filename)
	{
	        // Null, empty, or a lone separator all give "". Otherwise at most one leading
	        // separator is dropped, so "//a" becomes "/a".
	        if( (filename == null) || (filename.equals("")) )
        	{
		        return "";
	        }

	        //check for string to have only a '/' or '\'.
		if(  (filename.equals("\\")) || (filename.equals("/"))  )
			return "";

		String tempStr = filename;
		if( (tempStr.startsWith("\\")) || (tempStr.startsWith("/")) )
	                tempStr = tempStr.substring(1);
	        return tempStr;
        }

	/** Determines whether a path contains a ".." segment.
	  * @param name - path using the given separator.
	  * @param sep - the path separator character.
	  * @returns boolean - true if any segment of the path is "..".
	  */
	private boolean hasParentReference(String name, char sep)
	{
		if(name == null)
			return false;

		int start = 0;
		// Using <= lets the loop also test the empty segment after a trailing separator. start
		// passes the length once the last segment is done, which ends the loop.
		while(start <= name.length())
		{
			int end = name.indexOf(sep, start);
			if(end == -1)
				end = name.length();
			if(name.substring(start, end).equals(".."))
				return true;
			start = end + 1;
		}
		return false;
	}

	/** Utility to create directory path pieces within a given path thereby
	  * building the install path directly into the directory path chain for
	  * that particular location.
	  * @param destFileLocation - Destination of entities for installation.
	  * @param localBuf - pathname for location of directories and files being placed
	  * in the given install path.
	  * @param filename - name of the Directory or specific filename to acquired from
	  * within the install package and place on the destination install directory being
	  * processed.
	  * @param separator - character representing the '\' or '/' depending on OS type.
	  * @returns int - returns 0 if successful, 1 if failed to be created.
	  */
	private int createDirectories(FileLocation destFileLocation, String localBuf, String filename, String separator)
	{
		// Nothing to create when the entry lies in the root directory.
		if ( (filename == null) || (filename.equals("")) )
		{
			return 0;
		}

	        if(localBuf.endsWith(separator))
		{
	                localBuf += filename;
		}
	        else
		{
	                localBuf += (separator + filename);
		}

		// Now try to create the directory or directories
		// associated with the given path.
		try
		{
			// This leaves destFileLocation pointing at the new directory; the caller has to
			// restore the path.
			destFileLocation.setPath(localBuf);
			destFileLocation.validate(false /*setDestination*/,true /*createDir*/);
		}
		catch (InstallException e)
		{
			// Failure is reported as 1 and logged, not thrown. The file copy that follows reports
			// its own error if the directory is missing.
			System.out.println("ZipFileGroup.createDirectories:Exception creating directory for path: " + localBuf + " Exception is: " + e);
			return 1;
		}

		return 0;
	}

	/** Validates the definition of this file group.
	  * @param  il Installation logger instance for this session.
	  * @returns boolean Success or failure on validation of this resource.
	  */
	public boolean dbValidate(InstallLog il)
	{
		// A wrong archive type is corrected and only logged at level 1. A missing archive name
		// makes validation fail.
		boolean rc_val = super.dbValidate(il);
		if(getArchiveType()!=0)
		{
			setArchiveType(0);
			processLog(il, "FileGroup.archiveTypeError", 1);
		}
		if((getArchiveName() == null) || (getArchiveName().equals("")))
		{
			processLog(il, "FileGroup.NoArchiveFileName", 3);
			rc_val = false; //error
		}

		return rc_val;
	}


	/** Used internally in serialization tasks.
	  * @param in The input stream to be used for reading.
	  * @throws IOException Thrown if problems are encountered completing this stream operation.
	  * @throws ClassNotFoundException Thrown if a class cannot be realized from this reconstitution operation.
	  * @throws ProfileException Thrown if argument validation fails.
	  */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, ProfileException
	{
		// Only default field reading. zspVec is transient and comes back null.
		in.defaultReadObject();
	}

	/** SpeedCopy code for NISP2.NLM. The archive is copied and expanded
	  * server to server and the progress is polled from the remote side.
	  * @param source - serverName/path where source files are located.
	  * @param destination - serverName/path where source files are to be located.
	  * @param setUnZipCnt - whether of not to keep track of unzip status.
	  * @param attr - file attributes to set for installed files.
	  * @param status - status bar to display progress.
	  * @param destProxy The destination location proxy.
	  * @returns int - 0 on success, 4 on error or cancel.
	  */
	private int nodeAddCustomSpeedCopy(FileLocation source, FileLocation destination, boolean setUnZipCnt,
			BitSet attr, InstallStatus status, InstallLocationProxy destProxy) throws InstallException
	{
		if( (source == null) || (destination == null) )
		{
			System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy:FileLocations were null.");
			return 4; 
		}

		byte[] buffer = null;
		RemoteResponse rr = null;
		int result = 4;
		// Milliseconds to wait between status polls.
		int pollInterval = 50;

		String destServerName = destination.getServerName();
		if( (destServerName == null) || (destServerName.equals("")) )
		{
			System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy:Could not get destination server name.");
			return 4; 
		}

		String sourceServerName = source.getServerName();
		if( (sourceServerName == null) || (sourceServerName.equals("")) )
		{
			System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy:Could not get source server name.");
			return 4; 
		}
		
		buffer = gatherDataForSpeedCopy( source, destination, setUnZipCnt, attr, sourceServerName, destServerName, 40);
		if(buffer == null)
		{
			System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy:Could not get data for speed copy.");
			return 4; 
		}
			
		try
		{
			// The proxy is kept in rp and reused across calls. It is only created when none exists
			// yet.
			if(rp == null)
			{
				rp = new RemoteNLMProxy(destServerName, "nisp2", "nisp2", null /*status*/);
			}
			rr = rp.sendCommand(40, buffer, 0 /*flags*/);
			if( (rr.sysCode != 0) || (rr.providerCode != 0) )
			{
				System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(FAST_COPY_ZIP): System return code is: " + rr.sysCode);
				System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(FAST_COPY_ZIP): User return code is: " + rr.providerCode);

				return 4;
			}
		}
		catch (Exception e)
		{
			//retry
			try
			{
				rp = new RemoteNLMProxy(destServerName, "nisp2", "nisp2", null /*status*/);
				rr = rp.sendCommand(40, buffer, 0 /*flags*/);
				if( (rr.sysCode != 0) || (rr.providerCode != 0) )
				{
					System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(FAST_COPY_ZIP): System return code is: " + rr.sysCode);
					System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(FAST_COPY_ZIP): User return code is: " + rr.providerCode);
					return 4;
				}
			}
			catch (Exception ee)
			{
                        	ee.printStackTrace();
				System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy: Exception from send command after retry: " + ee);
                        	return 4;
			}
		}

		// The file list is only kept when a destination proxy is given; scriptFileGroupUnzip
		// passes null and gets no list.
		if(destProxy != null)
			openFileListZipStream(2);

        // record bytes copied if applicable 
        totalByteCount = 0;
        pollLoop:
        for(;;)
        {
            // Cancel is checked before each poll. Command 4 asks the remote side to stop, and an
            // error from it is ignored because the copy ends as cancelled (1) anyway.
            if(getCancelStatus(status) == InstallStatus.CANCELLED)
            {
               	System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy:Cancel button hit.");
                statusUpdate(status, myGetMessage("FileGroup.CancelRemoteCopy"));

		try {
                    rr=rp.sendCommand(4, null, 0 /*flags*/);
		} catch (Exception cancelErr) 
		{ /*ignore*/ }
                result = 1;
                break;
            }
            try
            {
                // Status poll; the loop only ends on a final state, an error, or a cancel.
                rr = rp.sendCommand(1, null, 0xFF00 /*flags*/);
            }
            catch (Exception e)
            {
                System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(GET_STATUS:Exception from send command: " + e);
                e.printStackTrace();
                result = 4;
                break;
            }

            if(rr.sysCode != 0)
            {
                System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(GET_STATUS):System return code is: " + rr.sysCode);
                result = 4;
                break;
            }

            // 13 and 11 are progress states, and 0 is idle; all three keep polling. 15 is final
            // success, and 14 is a final failure.
            switch (rr.providerCode)
            {
            case 13:
                //The nisp2.nlm side of the copy process is listing source directory files, updating them in intermediate status display.
                displayFiles(rr.response, status, destination);
                break;
            case 15:
                //The nisp2.nlm side of the copy process is transferring the entire list of files to be downloaded, updating them in intermediate status display.
                displayFiles(rr.response, status, false, destination);
                result = 0;
                break pollLoop;
            case 11:
                statusUpdate(status, myGetMessage("FileGroup.RequestCopyStatus"));
                break;
            case 0:
                break;
            case 14:
                System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(GET_STATUS):Copy returned error.");
                result = 4;
                break pollLoop;
            case 10:
                // A file conflict waits for the user's answer. The answer is sent back with
                // command 5, and the answer 1 (cancel) also ends the copy.
                int answer = handleFileConflict(rr.response);
                byte[] answerData = setDataForConflictAnswer(answer, CopyEngine.overwrite);
                try {
                    rr=rp.sendCommand(5, answerData, 0);
                } catch (Exception e)
                {
                    System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(STATE_CONFLICT):SendCommand exception: "+e);
                    result = 4;
                    break pollLoop;
                }
                if (answer == 1)
                {
                    System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(STATE_CONFLICT):Cancel from conflict manager.");
                    result = 1;
                    break pollLoop;
                }
                break;
            default:
                // Any state not handled above is treated as a failure, so the loop cannot spin
                // forever on an unknown code.
                System.out.println("ZipFileGroup.nodeAddCustomSpeedCopy(GET_STATUS):Unknown state returned: " + rr.sysCode);
                result = 4;
                break pollLoop;
            }
            Util.delay(pollInterval);
        }
        if(destProxy != null)
        	closeFileListZipStream();

		// The file list is handed over only on success; it is dropped either way.
		if((result == 0) && (destProxy != null))
        {
	        setFileListInIP(destProxy.getIPLocation());
        }
		setFileList(null);

		// On failure, the progress reported during polling is subtracted and the cancel flag is
		// reset, so the local copy that follows starts clean.
		if(result == 4)
		if(totalByteCount != 0)
		{
			if(status != null)
			{
				status.incrementStatus(0 - totalByteCount);
				status.resetCancelStatus();
			}
		}

		return result;
	}

	/** Use this routine to copy file group unzipped from a .ZIP archive,
	  * overwriting existing files.
	  * @param source The source location.
	  * @param destination The destination location.
	  * @param status The current status.
	  * @throws InstallException Thrown if problems are encountered during stream operations.
	  */
	public int scriptFileGroupUnzip(FileLocation source, FileLocation destination, InstallStatus status) 
			throws InstallException
	{
		// Overwriting is the default. Only the zsp path asks for no overwrite.
		return scriptFileGroupUnzip(source, destination, status, true /*good to overwrite files*/);
	}

	/** Use this routine to copy file groups unzipped from a .ZIP archive.
	  * @param source The source location.
	  * @param destination The destination location.
	  * @param status The current status.
	  * @param overwriteMode true if it is okay to overwrite existing files,
	  * false to prevent overwriting of existing files.
	  * @throws InstallException Thrown if problems are processing in this stream operation.
	  */
	public int scriptFileGroupUnzip(FileLocation source, FileLocation destination, InstallStatus status,
					boolean overwriteMode) throws InstallException
	{
		// Unlike nodeAddCustom, this path builds no file list and only knows attribute sources 1
		// or the default bits.
		initialize();

		String localBuf;
		int result = 0;
		retryPrompter = Driver.getRetryPrompter();

		InstallStatus masterStatus = status;

                BitSet fileAttr = new BitSet();

                if(getAttributeLocation() == 1)
                {
                    fileAttr = getFileFlags();
                }
                else
                {
                   	fileAttr = new BitSet();
               		fileAttr.set(3);
                	fileAttr.set(4);
                	fileAttr.set(1);
               		fileAttr.set(2);
                }
                //*******Begin SpeedCopy code **********
                //look for speedCopy
                if( (!errorMode) && (Util.evaluateSpeedCopy(getUseSpeedCopy(), source, destination)))
                {
			System.out.println("ZipFileGroup.scriptFileGroupUnzip:The speedcopy condition has been met.");
		
			
                        // 0 and 1 both return directly. With a null destProxy, the speed copy
                        // keeps no file list.
                        result = nodeAddCustomSpeedCopy(Util.buildNJCLServerToServerSourcePath(source), destination, /*setUnZipCnt*/ true, fileAttr, masterStatus, null /*destProxy*/);

                        if(result == 0)
                        {
                                return result;
                        }
                        else if(result == 1)
                        {
                                return result;
                        }
                        else //speed copy error
                        {
                                errorMode = true;
                                Util.displayMessageBox(myGetMessage("FileGroup.CopyFallback"));
				System.out.println("ZipFileGroup.scriptFileGroupUnzip:We are falling through to normal copy after speed copy error.");
					CpData.setData("DoFastCopy", "0");
                        }
                }
                //********End SpeedCopy code **********

		String arcFilename = "";
		state = 0;
		copyEngineState = 0;
		int copy_state = 0;

		CopyEngine copyEngine = new CopyEngine();

		String prompt = "";
                Date tmpDate = null;

		ZipEntry zip_entry = null;
		InputStream zip_stream_in = null;
		ZipInputStream zip_stream = null;
		long size = 0;	// size of the current entry
		long entryTime = 0;

		String filename = "";
		String internalFilename = "";

	        // Ends only by a return: on success, on cancel, or when the user declines a retry.
	        // Every other failure retries the whole archive.
	        while (true)
        	{
			copyEngine.setDataCnt(0);
			try
			{
				state=1;
				copy_state=4;   // in case an error occurs...
				//need to open the source file and get handle to it for use by 
				//the CopyEngine in the sourceStream parameter.
				zip_stream_in = source.getInputStream(getArchiveName());
				if(zip_stream_in == null)
				{
					throw new InstallException(myGetMessage("FileGroup.SrcFileOpenError", getArchiveName()));
				}

				state=2; // copy_state is still set to 4 (causes prompt)
				zip_stream = new ZipInputStream(zip_stream_in);
				if(zip_stream == null)
				{
					throw new InstallException(myGetMessage("FileGroup.ZipOpenError", getArchiveName()));
				}
	                        char sep = destination.getPathSeparator();
	                        String separator = new Character(sep).toString();

	                        String addFileString = "";

                                tmpDate = null;
                                zip_entry = null;
                                internalFilename = "";
                                entryTime = 0;
			 	try
				{
	                                zip_entry = zip_stream.getNextEntry();
				}catch (Exception zipErr)
				{
					Util.dumpException(zipErr);
	                                copy_state = 4;
                                        throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
				}
	                        while(zip_entry != null)
	                        {
					internalFilename = removeSlash(zip_entry.getName());
					if(internalFilename == null)
					{
						internalFilename = "";
					}

				         // Convert path separators to the correct for this platform.
				        // Might be different than what is in the current filename in Zip Entry.
		        		if(sep == '/') //our install platform uses '/' in path separator
					{
						internalFilename = internalFilename.replace('\\', sep);
					}
		        		else //our install platform uses '\' in path separator
					{
						internalFilename = internalFilename.replace('/', sep);
					}

					// Entries whose path refers to a parent directory would be placed
					// outside the destination and are not extracted.
					if(hasParentReference(internalFilename, sep))
					{
						System.out.println("ZipFileGroup.scriptFileGroupUnzip:Skipping entry outside destination: " + internalFilename);
						try
						{
							zip_entry = zip_stream.getNextEntry();
						}catch (Exception zipErr)
						{
							Util.dumpException(zipErr);
							copy_state = 4;
							throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
						}
						continue;
					}

					// Determine if we have a directory or a file to process
					boolean isDir = zip_entry.isDirectory();

					String[] filenameArr = getPathAndFileName(internalFilename, isDir);
					if (filenameArr == null)
					{
						filenameArr = new String[2];
						filenameArr[0] = "";
						filenameArr[1] = "";
					}

					// Create the directory if it does not exist.
					// Note: if a file is being processed, it's path component will be created
	                                localBuf = destination.getPath();
	                                // The result is not checked here; a missing directory shows up
	                                // as a copy failure of the file that follows.
	                                createDirectories(destination, localBuf, filenameArr[1], separator);

					// Reset the path to the original (if directories were created and the tree is to be built
					// in subsequent pieces.
	        			destination.setPath(localBuf);

					if(zip_entry.isDirectory())
					{
	                                                try
						{
				                        zip_entry = zip_stream.getNextEntry();
						}catch (Exception zipErr)
		                                {
							Util.dumpException(zipErr);
							copy_state = 4;
                                                	throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
		                                }
						continue;
					}

	                                // Built but not used further on this path.
	                                addFileString = destination.getPath() + sep + internalFilename;

					// Acquire the size of the current source file.
	                                size = zip_entry.getSize();
	                                entryTime = zip_entry.getTime();

	        			tmpDate = new Date(entryTime); // Java time methods are ms time
					// Copy current file.
					state=3;    // so copy_state is ignored
	                                // overwriteMode is passed through, so existing files are kept
	                                // when the zsp is unzipped.
	                                copy_state = copyEngine.copy(source,
	                                				destination,
	                                                             zip_stream,
	                                                             filenameArr[1],
	                                                             filenameArr[0],
	                                                             size, masterStatus,
	                                                             tmpDate, fileAttr, false,
	                                                             this, 1,
	                                                             false,
					     overwriteMode);

                                        if(copy_state == 1)
                                        {
                                        	try { zip_stream.close(); } catch (IOException closeErr) { }
                                        	return copy_state;
                                        }
                                        else if(copy_state == 4)
                                        {
                                        	throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
                                        }  // copy succeeded ..

                                        // Get the next entry from the Zip stream.
                                        try
					{
	                                        zip_entry = zip_stream.getNextEntry();
					}
					catch (Exception zipErr)
	                                {
						Util.dumpException(zipErr);
						copy_state = 4;
                                               	throw new InstallException(myGetMessage("FileGroup.CopyEngineError"));
	                                }
	                        }
				zip_stream.close();
	                        return 0;
			} //end try
			catch(Exception e)
			{
				System.out.println("ZipFileGroup.scriptFileGroupUnzip: Threw an exception and caught it ..." + e);
				try
				{
					e.printStackTrace();
					if(state==1)
						zip_stream_in.close();
					if(zip_stream != null)
						zip_stream.close();
				}
				catch(Exception closeErr)
				{
				}

				if(copy_state == 4)
				{
                                        int dataCnt = copyEngine.getDataCnt();
                                        if(dataCnt != 0)
						if (masterStatus != null)
							masterStatus.incrementStatus(0 - dataCnt);

                                        switch(state)
                                        {
                                                case 1: //SrcFileOpenError
                                                         prompt = myGetMessage("FileGroup.SrcFileOpenError", getArchiveName());
                                                         break;
                                                case 2: //new ZipInputStream failure
                                                         prompt = myGetMessage("FileGroup.SrcFileOpenError", getArchiveName());
                                                         break;
                                                case 3: //CopyEngineError (could not unzip file)
                                                         copyEngineState = copyEngine.getState();
                                                         filename = copyEngine.getDestinationFile();
                                                         arcFilename = getArchiveName();
                                                         switch(copyEngineState)
                                                         {
                                                                case 1:
                                                                         prompt = myGetMessage("FileGroup.InvalidParameter");
                                                                         break;
                                                                case 2:
                                                                         prompt = myGetMessage("FileGroup.CreateDirError", filename, arcFilename);
                                                                         break;
                                                                case 3:
                                                                         prompt = myGetMessage("FileGroup.ZipDestOpenError", filename);
                                                                         break;
                                                                case 4:
                                                                         prompt = myGetMessage("FileGroup.ZipSrcFileOpenError", internalFilename, arcFilename);
                                                                         break;
                                                                case 5:
                                                                         prompt = myGetMessage("FileGroup.DestFileWriteError", filename);
                                                                         break;
                                                                case 6:
                                                                         prompt = myGetMessage("FileGroup.DestFileCloseError", filename);
                                                                         break;
                                                                default:
                                                                         prompt = myGetMessage("FileGroup.ZipExpandError", getArchiveName());
                                                                         break;
                                                         } //end switch(copyEngineState)
                                                         break;
                                                default:
                                                         prompt = myGetMessage("FileGroup.ZipExpandError", getArchiveName());
                                                         break;
                                        } // end switch(state)

	                                if(outOfDiskSpace(destination))
					{
							prompt = myGetMessage("FileGroup.OutOfDiskSpaceError", destination.getPath());
	                                }

					// Same choices as in nodeAddCustom: 3 gives up without error, 1 cancels, and
					// anything else retries.
					int choice = retryPrompter.prompt(prompt + " " + myGetMessage("FileGroup.ZipPrompt"));
					if(choice == RetryPrompter.SKIP)	
                                		return 0; /* false means not needing the busy loop
                                                        	    * to continue executing
                                                        	    */
                            		else if(choice == RetryPrompter.CANCEL)
                                		return 1; //busy loop cancel.
					//allow fall thru to loop-around for retry
		                        try
		                        {
	                                	destination.reset(new BitSet()); // clears all bits
	                                	source.reset(new BitSet()); // clears all bits
	                                	destination.validate(true /*setDestination*/,true /*createDir*/);
	                                	source.validate(true /*setDestination*/, false /*createDir*/);
	                        	}
	                        	catch (Exception ex) { }
                        	} // end if(copy_state == 4)
                	}  //end catch
		}
	}

	/** Change Extension of Zip file name to zsp file name. If the extension
	  * of the incoming file name is already .zsp, a null is returned. If no
	  * extension exists, it will use the Zip file name and append .zsp to it.
	  * @param name - file name in which to modify the extension.
	  * @returns String - new name of file with the changed extension.
	  */
	private String changeExtensionToZsp(String name)
	{
		if( (name == null) || (name.equals("")) )
			return null;

		String tmpStr;
		// The test ignores case, so ".ZSP" and ".zsp" both give null. This stops the zsp from
		// being treated as having its own zsp.
		if(name.toUpperCase().endsWith(".ZSP"))
		{
			tmpStr = null;
		}
		else
		{
			// The first dot is used, so everything after it is dropped; for example, "pkg.v2.zip"
			// becomes "pkg.zsp".
			int index = name.indexOf(".");
			if(index == -1) //couldn't find '.'
			{
				tmpStr = name + ".zsp";
			}
			else
			{
				tmpStr = name.substring(0, index) + ".zsp"; 
			}
		}
		return tmpStr;
	}

	/** Determines whether the given entry name is listed in the zsp file list.
	  * The comparison ignores case and the kind of path separator.
	  * @param name - entry name to look for.
	  * @returns boolean - whether or not the name is in the zsp file list.
	  */
	private boolean isFileInZsp(String name)
	{
		if( (zspVec == null) || (name == null) || (name.equals("")) ) 
		{
			return false;
		}

		int count = zspVec.size();
		if(count <= 0) //no elements
			return false;

		// We want to be able to convert all path separators to the same for our match testing.
		// All of them become '/' for this.
		String tmpStr = name.replace('\\', '/');
		String testStr;

		// Run through the vector elements comparing the passed in name with the vector elements.
		// If a match occurs, return true otherwise keep iterating.
		for(int ii = 0; ii < count; ii++)
		{
			testStr = (String)zspVec.elementAt(ii);
			// Matching ignores case, so "BIN/A.NLM" matches "bin/a.nlm".
			if( (testStr != null) && (tmpStr.equalsIgnoreCase(testStr)) )
			{
				return true; // no need to keep iterating
			}
		}

		return false;
	}

	/** Generates a list of files from the zsp file and places each of those file names
	  * into a Vector (list). This list will be used when reading the Zip file itself and
	  * determining if the current file item contained by the Zip file is to be skipped.
	  * @param source - source FileLocation container for the zsp file.
	  */
	private void generateZspFileList(FileLocation source)
	{
		// Reset first, so a zsp missing on this call cannot leave an older list in place.
		zspVec = null;
		if(source == null)
		{
			System.out.println("ZipFileGroup.getZspFileList:source fileLocation was null.");
			return; //null
		}

		String zspFileName = changeExtensionToZsp(getArchiveName());
		if(zspFileName == null)
		{
			System.out.println("ZipFileGroup.getZspFileList:could not change extension to .zsp.");
			return; // null
		}

		boolean result = false;
		ZipInputStream zip_stream = null;
		InputStream zip_stream_in = null;
		String internalFilename = null;
		ZipEntry zip_entry = null;

		try
		{
			result = source.fileExists(zspFileName);
			if(result == false) //doesn't exist at the source location.
			{
				System.out.println("ZipFileGroup.getZspFileList:file: " + zspFileName + " does not exist at path: " + source.getPath()); 
				return;
			}

			zip_stream_in = source.getInputStream(zspFileName);
			if(zip_stream_in == null)
			{
				System.out.println("ZipFileGroup.getZspFileList:file: " + zspFileName + " could not be opened at path: " + source.getPath()); 
				return;
			}
			zip_stream = new ZipInputStream(zip_stream_in);
			if(zip_stream == null)
			{
				System.out.println("ZipFileGroup.getZspFileList:could not get a zip input stream for file: " + zspFileName + " at path: " + source.getPath()); 
				return;
			}

			internalFilename = "";
			zip_entry = null;
			//try to read the first entry
			try
			{
				zip_entry = zip_stream.getNextEntry();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("ZipFileGroup.getZspFileList:Error getting zip entry.");
				// A read error keeps whatever names were collected so far; those files are still
				// skipped in the main archive.
				return;
			}
			while(zip_entry != null)
			{
				internalFilename = removeSlash(zip_entry.getName());
				if(internalFilename == null) //should never happen here
					internalFilename = "";

				// If this entry is a directory, we are not interested in this entry. Only Files within
				// are included.
				if(zip_entry.isDirectory())
				{
					try
					{
						zip_entry = zip_stream.getNextEntry();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						System.out.println("ZipFileGroup.getZspFileList:(2)Error getting zip entry.");
						return;
					}
					continue; // try with next entry
				}

				if(zspVec == null)
				{
					zspVec = new Vector();
				}

				// Stored with '/' only, to match the normalization in isFileInZsp.
				zspVec.addElement(internalFilename.replace('\\', '/'));
				try
				{
					zip_entry = zip_stream.getNextEntry();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println("ZipFileGroup.getZspFileList:(3)Error getting zip entry.");
					return;
				}
			}
			if(zip_stream != null)
				zip_stream.close();
			return;
		}
		catch (Exception e)
		{
			System.out.println("ZipFileGroup.getZspFileList:exception getting zsp file list: " + changeExtensionToZsp(getArchiveName()));
			e.printStackTrace();
			return;
		}
		finally
		{
			// The zsp is closed on every way out, the early returns on read errors included
			try { if (zip_stream != null) zip_stream.close(); else if (zip_stream_in != null) zip_stream_in.close(); } catch (IOException e) { }
		}
	}

	/** Determine if the given zsp file exists at the zip file's source location.<br>
	  * If it does return true otherwise false.
	  * @param loc - source location to have for the location of the zip file.
	  * @returns boolean - whether or not the zsp file exists at the source location of the
	  * zip file.
	  */
	private boolean zspFilePresent(FileLocation loc)
	{
		if(loc == null)
			return false;

		String zspFileName = changeExtensionToZsp(getArchiveName());
		if(zspFileName == null)
			return false;

		boolean result = false;
		try
		{
			result = loc.fileExists(zspFileName);
			if(result == true) //does exist at the source location.
			{
				return true;
			}
		}
		catch (Exception e)
		{
			System.out.println("ZipFileGroup.zspFilePresent:exception testing for zsp file: " + zspFileName);
			e.printStackTrace();
		}

		return false;
	}

	/** Unzips the .zsp file belonging to the zip file, if there is one, into the
	  * destination without overwriting existing files. Called from nodeAddCustom
	  * after unzipping the Zip file contents.
	  * @param source - location from where the Zip file is being processed.
	  * @param destination - destination directory for the files in the Zsp file.
	  * @param status - Status value to let progress be known.
	  * @returns int - 1 if cancelled, otherwise 0.
	  */
	public int unzipZspFile(FileLocation source, FileLocation destination, InstallStatus status)
	{
		// Any null argument skips the zsp step and reports success.
		if( (source == null) || (destination == null) || (status == null) )
		{
			return 0;
		}

		boolean result = false;
		String zspFileName = changeExtensionToZsp(getArchiveName());
		if(zspFileName == null)
			return 0;

		try
		{
			result = source.fileExists(zspFileName);
			if(result == false) //doesn't exist on the source location side.
			{
				return 0;
			}

			// The archive name attribute is replaced by the zsp name so that the overload below
			// opens the zsp rather than the zip, and put back once the zsp is unpacked.
			String archiveName = getArchiveName();
			setAttribute("archiveName", zspFileName);
			try
			{
				// No overwrite, so files already placed at the destination are kept when the zsp holds
				// the same names.
				return scriptFileGroupUnzip(source, destination, status, false /*don't overwrite files if they exist*/);
			}
			finally
			{
				setArchiveName(archiveName);
			}
		}
		catch (Exception e)
		{
			System.out.println("ZipFileGroup.unzipZspFile:exception unzipping zsp file: " + getArchiveName());
			e.printStackTrace();
			// Errors are only logged; the zsp step never fails the group.
			return 0;
		}
	}
}
