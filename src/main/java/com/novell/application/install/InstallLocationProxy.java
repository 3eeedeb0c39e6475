package com.novell.application.install;

import com.novell.application.install.util.FileLocation;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A node's location: the FileLocation it wraps, whether it is read from (a source) or written to (a
 * destination), the attributes files get there, and the location of the installed product's record
 * (the IP location).
 */
public class InstallLocationProxy implements Serializable
{
  private FileLocation location;
  private boolean source;
  private BitSet fileAttributes;
  private FileLocation ipLocation;

  public InstallLocationProxy(FileLocation location, boolean source, BitSet fileAttributes, FileLocation ipLocation)
  {
    this.location = location;
    this.source = source;
    this.fileAttributes = fileAttributes;
    this.ipLocation = ipLocation;
  }

  public FileLocation getFileLocation()
  {
    return location;
  }

  /** The server of the location; null for a local one. */
  public String getServerName()
  {
    // Needs a wrapped location; a null one fails here.
    return location.getServerName();
  }

  public BitSet getFileAttributes()
  {
    return fileAttributes;
  }

  public FileLocation getIPLocation()
  {
    return ipLocation;
  }

  public boolean source()
  {
    return source;
  }

  public void setSource()
  {
    source = true;
  }

  /** A location that is no destination is a source. */
  public void unSetDestination()
  {
    // A proxy keeps a single flag, so this has the same effect as setSource.
    source = true;
  }
}
