/*
 * Keeps a response file in memory as sections of key/value pairs, both held in insertion order and
 * looked up ignoring case. initialize fills the sections from disk by way of putString, getString
 * reads them, and putString with a null section writes them all back to fileName, replacing it.
 */
package com.novell.application.install.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response file: sections of key=value lines, "[Section]" heading each section.
 * putString(null, null, null) writes the file out.
 */
public class ResponseFile
{
  private String fileName;
  private LinkedHashMap sections = new LinkedHashMap();

  public ResponseFile(String fileName)
  {
    if (fileName == null)
      throw new IllegalArgumentException("No response file name given");
    this.fileName = fileName;
  }

  /**
   * Starts the file empty when create is set, else reads what it holds; with mustExist a missing
   * file is an IOException.
   */
  public void initialize(boolean create, boolean mustExist) throws IOException
  {
    File file = new File(fileName);
    // The sections are cleared first, so a missing file or create leaves the file empty.
    sections.clear();
    if (!file.exists())
    {
      if (mustExist)
        throw new IOException("Response file not found: " + fileName);
      return;
    }
    // With create, an existing file is not read, and it stays on disk until the next save replaces
    // it.
    if (create)
      return;
    BufferedReader in = new BufferedReader(new FileReader(file));
    try
    {
      String section = null;
      String line;
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        // Lines before the first heading are dropped, and so is a line with no key before '='. The
        // text is split at its first '=', so "  a = b=c " gives key "a" and value "b=c".
        if (line.startsWith("[") && line.endsWith("]"))
          section = line.substring(1, line.length() - 1).trim();
        else if (section != null && line.indexOf('=') > 0 && !line.startsWith(";"))
          putString(section, line.substring(0, line.indexOf('=')).trim(),
                    line.substring(line.indexOf('=') + 1).trim());
      }
    }
    finally
    {
      in.close();
    }
  }

  /** The value of key in section, or null when either is not there. */
  public String getString(String section, String key)
  {
    Map keys = findSection(section);
    if (keys == null)
      return null;
    // Keys are matched ignoring case, so "silent" finds "Silent".
    for (Iterator i = keys.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry e = (Map.Entry) i.next();
      if (((String) e.getKey()).equalsIgnoreCase(key))
        return (String) e.getValue();
    }
    return null;
  }

  public void putString(String section, String key, String value)
  {
    if (section == null)
    {
      save();
      return;
    }
    Map keys = findSection(section);
    // A new section keeps the spelling it is first given, and a null key only creates the section.
    if (keys == null)
    {
      keys = new LinkedHashMap();
      sections.put(section, keys);
    }
    // A key spelled in another case adds a second entry, which getString does not reach while the
    // first matches. A key that is already there keeps its place, and a null value is stored as
    // "".
    if (key != null)
      keys.put(key, value == null ? "" : value);
  }

  private Map findSection(String section)
  {
    for (Iterator i = sections.keySet().iterator(); i.hasNext(); )
    {
      String name = (String) i.next();
      if (name.equalsIgnoreCase(section))
        return (Map) sections.get(name);
    }
    return null;
  }

  private void save()
  {
    PrintWriter out;
    try
    {
      out = new PrintWriter(new FileWriter(fileName));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Could not write the response file " + fileName);
    }
    try
    {
      for (Iterator i = sections.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry s = (Map.Entry) i.next();
        out.println("[" + s.getKey() + "]");
        for (Iterator k = ((Map) s.getValue()).entrySet().iterator(); k.hasNext(); )
        {
          Map.Entry e = (Map.Entry) k.next();
          out.println(e.getKey() + "=" + e.getValue());
        }
        out.println();
      }
    }
    finally
    {
      out.close();
    }
    // PrintWriter does not throw on a failed write, so checkError after close is what reports a
    // failure.
    if (out.checkError())
      throw new IllegalArgumentException("Could not write the response file " + fileName);
  }
}
