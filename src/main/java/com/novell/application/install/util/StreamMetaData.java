package com.novell.application.install.util;

import java.util.BitSet;
import java.util.Date;

/**
 * A file's attributes and its date (see FileLocation for the attribute bits); a null part is not known.
 */
public class StreamMetaData
{
  private BitSet attributes;
  private Date dateAndTime;

  public StreamMetaData(BitSet attributes, Date dateAndTime)
  {
    // The BitSet and Date are stored as given, not copied, so later changes the caller makes to
    // them show here.
    this.attributes = attributes;
    this.dateAndTime = dateAndTime;
  }

  public BitSet getStreamAttributes()
  {
    return attributes;
  }

  public Date getStreamDateAndTime()
  {
    return dateAndTime;
  }
}
