package com.novell.application.install.util;

import java.io.PrintStream;
import java.util.Date;

/**
 * The install's log: each entry names its type, its source's class and its text.
 */
public class InstallLog
{
  /** The destination bit that writes an entry to this log. */
  public static final int LOG_FILE = 1;
  /**
   * The entry type indexes this table: 0 is DETAIL through 4 ERROR. Any other type prints as
   * "TYPE" and its number, for example TYPE7.
   */
  private static final String[] TYPES = {"DETAIL", "INFO", "STATUS", "WARNING", "ERROR"};

  private PrintStream out;

  public InstallLog(PrintStream out)
  {
    this.out = out;
  }

  public void writeLogFile(Object source, int destination, int type, String msg)
  {
    writeLogFile(source, destination, type, 0, msg);
  }

  public void writeLogFile(Object source, int destination, int type, Throwable t)
  {
    // The entry holds the throwable's text, and the stack trace follows it only when the entry was
    // written.
    writeLogFile(source, destination, type, 0, String.valueOf(t));
    if ((destination & LOG_FILE) != 0)
      t.printStackTrace(out);
  }

  /** Writes msg when destination holds LOG_FILE; level indents it as a detail of the entries above. */
  public synchronized void writeLogFile(Object source, int destination, int type, int level, String msg)
  {
    if ((destination & LOG_FILE) == 0)
      return;
    // The source may be a Class or an instance of one. A null source gives an empty name.
    String name = source == null ? "" : (source instanceof Class ? (Class) source : source.getClass()).getName();
    StringBuffer line = new StringBuffer().append(new Date()).append(' ');
    // Each level adds two spaces, so level 2 indents by four.
    for (int i = 0; i < level; i++)
      line.append("  ");
    line.append(type >= 0 && type < TYPES.length ? TYPES[type] : "TYPE" + type)
        .append(' ').append(name).append(": ").append(msg);
    out.println(line);
    // Flushed after every entry, so the log holds everything written so far if the run stops.
    out.flush();
  }
}
