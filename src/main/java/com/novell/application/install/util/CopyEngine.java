package com.novell.application.install.util;

import com.novell.application.install.InstallNode;
import com.novell.application.install.InstallStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Date;

/**
 * Copies files between FileLocations, with their date and attributes, counting the bytes on the
 * install's status. A copy returns 0 when done (or when an existing file is kept), 1 when the user
 * cancelled, 3 when a missing source file was skipped, and 4 when it failed; getState then says
 * where: 1 a wrong parameter, 2 the destination's folder could not be made, 3 the destination file
 * could not be opened, 4 the source could not be opened or read, 5 writing failed, 6 closing the
 * destination failed.
 */
public class CopyEngine
{
  /** 1 when a copy may replace an existing destination file, 0 when it keeps it. */
  public static int overwrite = 1;

  private int state;
  /**
   * A total across copies, unlike copyCount, which each copy resets.
   */
  private int dataCnt;
  private long copyCount;
  private String destinationFile;
  private boolean skipMissingFiles;

  /** The state of the last copy: 0 when it did not fail, else 1 to 6 as above. */
  public int getState()
  {
    return state;
  }

  /** The bytes added to the status since the count was last set. */
  public int getDataCnt()
  {
    return dataCnt;
  }

  public void setDataCnt(int cnt)
  {
    dataCnt = cnt;
  }

  /** The bytes written by the last copy. */
  public long getCopyCount()
  {
    return copyCount;
  }

  /** The full name of the last copy's destination file. */
  public String getDestinationFile()
  {
    return destinationFile;
  }

  /** With true a missing source file is skipped (copy returns 3); else it fails (4). */
  public void setSkipMissingFiles(boolean b)
  {
    skipMissingFiles = b;
  }

  /** Copies a file of the folder sourcePath into the folder destPath under the same name. */
  public int copy(String fileName, String sourcePath, String destPath)
  {
    FileLocation src = new FileLocation(sourcePath);
    StreamMetaData data = null;
    try
    {
      // A source that is not there, or whose metadata cannot be read, is copied with no date or
      // attributes; the copy itself then deals with the missing file.
      if (src.fileExists(fileName))
        data = src.getStreamMetaData(fileName);
    }
    catch (InstallException e)
    {
      data = null;
    }
    // size -1: the length is not checked.
    return copy(src, new FileLocation(destPath), fileName, fileName, -1, null,
                data == null ? null : data.getStreamDateAndTime(), data == null ? null : data.getStreamAttributes(), null);
  }

  /** Copies the file srcName of src as destName into dest; size is the length expected, -1 when not known. */
  public int copy(FileLocation src, FileLocation dest, String srcName, String destName, long size,
                  InstallStatus status, Date date, BitSet attrs, InstallNode group)
  {
    state = 0;
    copyCount = 0;
    InputStream in = null;
    try
    {
      in = src.getInputStream(srcName);
      // Skipping applies only when the stream is missing and the file is really not there; a file
      // that is there but cannot be opened still fails.
      if (in == null && skipMissingFiles && !src.fileExists(srcName))
        return 3;
    }
    catch (InstallException e)
    {
      in = null;
    }
    if (in == null)
    {
      state = 4;
      return 4;
    }
    // path "" copies straight into dest's folder. overwrite is static, so it sets the mode of
    // every copy that does not pass one itself.
    return copy(src, dest, in, "", destName, size, status, date, attrs, true, group, 1, false, overwrite != 0);
  }

  public int copy(FileLocation src, FileLocation dest, InputStream in, String path, String fileName, long size,
                  InstallStatus status, Date date, BitSet attrs, boolean closeInput, InstallNode group, int result,
                  boolean b2)
  {
    return copy(src, dest, in, path, fileName, size, status, date, attrs, closeInput, group, result, b2, overwrite != 0);
  }

  /**
   * Copies the stream in as fileName into the folder path below dest (made when missing), then gives
   * the file date and attrs where they are not null. A source shorter than a known size (not -1)
   * fails. closeInput closes in afterwards; overwriteMode false keeps a file that is there. The group
   * names the copy on the status; result and b2 are the callers' own values and not read here.
   */
  public int copy(FileLocation src, FileLocation dest, InputStream in, String path, String fileName, long size,
                  InstallStatus status, Date date, BitSet attrs, boolean closeInput, InstallNode group, int result,
                  boolean b2, boolean overwriteMode)
  {
    state = 0;
    copyCount = 0;
    destinationFile = fileName;
    // state 1 is a wrong parameter; destinationFile still holds the name asked for.
    if (dest == null || in == null || fileName == null || fileName.equals(""))
    {
      state = 1;
      return 4;
    }
    // dest's path is changed below and put back in finally, so the caller's FileLocation ends as
    // it was, even on failure.
    String destPath = dest.getPath();
    String sep = String.valueOf(dest.getPathSeparator());
    try
    {
      if (path != null && !path.equals(""))
        dest.setPath(destPath + (destPath.endsWith(sep) ? "" : sep) + path);
      destinationFile = dest.getPath() + sep + fileName;
      try
      {
        // Only an exception here counts as a folder that could not be made (state 2).
        dest.validate(false, true);
      }
      catch (InstallException e)
      {
        state = 2;
        return 4;
      }
      return copyStream(dest, in, fileName, size, status, date, attrs, group, overwriteMode);
    }
    finally
    {
      dest.setPath(destPath);
      // closeInput closes the source on every way out, including failures and a kept file.
      if (closeInput)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          System.out.println("CopyEngine: cannot close the source of " + destinationFile + ": " + e);
        }
      }
    }
  }

  private int copyStream(FileLocation dest, InputStream in, String fileName, long size, InstallStatus status,
                         Date date, BitSet attrs, InstallNode group, boolean overwriteMode)
  {
    OutputStream out;
    try
    {
      // A file kept because overwrite is off returns 0 without reading the source or touching the
      // status.
      if (!overwriteMode && dest.fileExists(fileName))
        return 0;
      out = dest.getOutputStream(fileName);
    }
    catch (InstallException e)
    {
      out = null;
    }
    if (out == null)
    {
      state = 3;
      return 4;
    }
    if (status != null)
      status.changeStatus(0, (group == null ? "" : group.getName() + ": ") + destinationFile);
    // Reads 32 KB at a time; the status moves by each chunk written.
    byte[] buf = new byte[32768];
    try
    {
      while (true)
      {
        // Cancel is checked before each chunk, so a cancelled copy leaves a partial file, closed
        // in finally.
        if (status != null && status.getCancelStatus() == InstallStatus.CANCELLED)
          return 1;
        int n;
        try
        {
          n = in.read(buf);
        }
        catch (IOException e)
        {
          state = 4;
          return 4;
        }
        if (n < 0)
          break;
        try
        {
          out.write(buf, 0, n);
        }
        catch (IOException e)
        {
          state = 5;
          return 4;
        }
        copyCount += n;
        dataCnt += n;
        if (status != null)
          status.incrementStatus(n);
      }
    }
    finally
    {
      try
      {
        out.close();
      }
      catch (IOException e)
      {
        // A close failure counts only when nothing failed before, so the first failure's state is
        // kept.
        if (state == 0)
          state = 6;
      }
    }
    // Reached only after the loop ends normally; a failed close fails a copy whose data was all
    // written.
    if (state == 6)
      return 4;
    // With size 100 and 80 bytes copied this fails. size -1 never does, since copyCount is at
    // least 0, and a longer source is not an error.
    if (copyCount < size)
    {
      // The source ended before the length it was said to have.
      state = 4;
      return 4;
    }
    try
    {
      // Date and attributes are set after the file is written and closed; failing to set them does
      // not fail the copy.
      dest.setStreamMetaData(fileName, new StreamMetaData(attrs, date));
    }
    catch (InstallException e)
    {
      System.out.println("CopyEngine: " + e.getMessage());
    }
    return 0;
  }

  /** The state of a failure of the stream form as the script's copy reports it, by the stream form's state. */
  private static final int[] SCRIPT_STATES = {0, -7, -5, 2, 3, 4, 6};

  /**
   * A script's copy of the file srcName of the folder srcPath as dstName into the folder dstPath (made
   * when missing), with its date and its read-only attribute, when scriptConditions lets it (else 0, or
   * 4 for a missing folder); a path on the server's DOS partition
   * (remoteSrc, remoteDst) is reached through netWareDos. Returns as the other forms; getState then
   * says where it failed, as the script reports it: -7 a wrong parameter, -6 the source's folder cannot
   * be reached, -5 the destination's folder cannot be made, -4 the source is not there, -2 its date and
   * attributes cannot be read, 1 it cannot be opened, 2 the destination cannot be opened, 3 reading, 4
   * writing or 6 closing the destination failed. The flags descriptionWhileCopying and infoOrMessage
   * are the script's and not read here.
   */
  public int copy(String srcName, String dstName, String srcPath, String dstPath, int conditionalCopyBits,
                  String descriptionWhileCopying, String createDir, String infoOrMessage, InstallStatus status,
                  boolean remoteSrc, boolean remoteDst, NetWareDos netWareDos)
  {
    // Each step sets the state it would fail with before it runs, so a return of 4 leaves that
    // step's state.
    state = -7;
    copyCount = 0;
    if (srcName == null || dstName == null || srcPath == null || dstPath == null
        || ((remoteSrc || remoteDst) && netWareDos == null))
      return 4;
    // A remote source has no FileLocation; src stays null and is passed on as null.
    FileLocation src = remoteSrc ? null : new FileLocation(srcPath);
    // A DOS path joined by a backslash: "C:\\DIR" and "F.TXT" give "C:\\DIR\\F.TXT".
    String dosFile = srcPath + "\\" + srcName;
    InputStream in;
    Date date;
    BitSet attrs = new BitSet();
    try
    {
      state = -6;
      if (src != null && !src.validate(false, false))
        return 4;
      state = -4;
      // A missing source returns 3 when skipping; otherwise it returns 4 with state -4.
      if (remoteSrc ? !netWareDos.doesFileExist(srcPath, srcName) : !src.fileExists(srcName))
        return skipMissingFiles ? 3 : 4;
      // A condition that keeps the destination left state 0 and returns 0; a missing destination
      // folder left -5 and returns 4.
      if (!scriptConditions(srcName, dstName, srcPath, dstPath, conditionalCopyBits, createDir, remoteSrc, remoteDst,
                            netWareDos))
        return state == 0 ? 0 : 4;
      state = -2;
      if (remoteSrc)
      {
        BitSet dos = netWareDos.proxy.getFileAttributes(dosFile);
        date = netWareDos.proxy.getFileDateTime(dosFile);
        if (dos == null || date == null)
          return 4;
        // set(1, 4) sets bits 1 to 3 and set(1, 5) sets bits 1 to 4, so bit 4 is set only when bit
        // 1 of the DOS attributes is clear.
        attrs.set(1, dos.get(1) ? 4 : 5);
        // The whole remote source is held in memory.
        byte[] bytes = netWareDos.readFile(dosFile);
        in = bytes == null ? null : new ByteArrayInputStream(bytes);
      }
      else
      {
        StreamMetaData data = src.getStreamMetaData(srcName);
        date = data.getStreamDateAndTime();
        attrs = data.getStreamAttributes();
        in = src.getInputStream(srcName);
      }
    }
    catch (InstallException e)
    {
      return 4;
    }
    state = 1;
    if (in == null)
      return 4;
    if (!remoteDst)
    {
      int rc = copy(src, new FileLocation(dstPath), in, "", dstName, -1, status, date, attrs, true, null, 1, false,
                    overwrite != 0);
      // The stream form sets only 0 to 6. For example, its 2 (folder not made) becomes -5, 3
      // becomes 2, and 5 (writing) becomes 4.
      state = SCRIPT_STATES[state];
      return rc;
    }
    destinationFile = dstPath + "\\" + dstName;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      state = 3;
      // The whole source is read into memory before the destination folder is made.
      in.transferTo(bytes);
      in.close();
    }
    catch (IOException e)
    {
      return 4;
    }
    state = -5;
    if (!netWareDos.remoteDOScreateDir(dstPath))
      return 4;
    state = 0;
    // With overwrite off, an existing file is kept after the folder step, returning 0 with state
    // 0.
    if (overwrite == 0 && netWareDos.doesFileExist(dstPath, dstName))
      return 0;
    if (status != null)
      status.changeStatus(0, destinationFile);
    state = 2;
    if (!netWareDos.writeFile(destinationFile, bytes.toByteArray()))
      return 4;
    state = 0;
    copyCount = bytes.size();
    dataCnt += bytes.size();
    if (status != null)
      status.incrementStatus(bytes.size());
    // Date and attributes are set only after a successful write.
    netWareDos.proxy.setFileDateTime(destinationFile, date);
    // A clear bit 4 makes the destination read-only, with only bit 1 set.
    if (attrs != null && !attrs.get(4))
    {
      BitSet readOnly = new BitSet();
      readOnly.set(1);
      netWareDos.proxy.setFileAttributes(destinationFile, readOnly);
    }
    return 0;
  }

  /**
   * Whether a script's copy of srcName of the folder srcPath as dstName into the folder dstPath goes
   * on, by the script's conditions: with createDir "0" the folder must be there (else false, state
   * -5); a file dstName that is there is kept (false, state 0) with bit 1 of the condition bits, and
   * with bit 2 unless it is older than the source. The bits 0 copy always.
   */
  public boolean scriptConditions(String srcName, String dstName, String srcPath, String dstPath, int bits,
                                  String createDir, boolean remoteSrc, boolean remoteDst, NetWareDos netWareDos)
    throws InstallException
  {
    FileLocation dest = remoteDst ? null : new FileLocation(dstPath);
    state = -5;
    // The folder is checked only when createDir is "0"; any other value, null included, lets the
    // copy make it.
    if ("0".equals(createDir) && !(remoteDst ? netWareDos.remoteDOSIsContainer(dstPath) : dest.validate(false, false)))
      return false;
    state = 0;
    // With bits 1 and 2 both clear, or no destination file, the copy goes on; for example, bits 4
    // always copies.
    if ((bits & 3) == 0 || (remoteDst ? !netWareDos.doesFileExist(dstPath, dstName) : !dest.fileExists(dstName)))
      return true;
    // Bit 1 wins over bit 2: the file is kept whatever its date.
    if ((bits & 1) != 0)
      return false;
    Date from = remoteSrc ? netWareDos.proxy.getFileDateTime(srcPath + "\\" + srcName)
                : new FileLocation(srcPath).getStreamMetaData(srcName).getStreamDateAndTime();
    Date to = remoteDst ? netWareDos.proxy.getFileDateTime(dstPath + "\\" + dstName)
              : dest.getStreamMetaData(dstName).getStreamDateAndTime();
    // A date that cannot be read lets the copy go on; equal dates keep the file.
    return from == null || to == null || to.before(from);
  }
}
