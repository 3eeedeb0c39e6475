package com.novell.application.install.netware;

import com.novell.application.install.util.FileLocation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The server's product database, SYS:SYSTEM/PRODUCTS.DAT: a record a product, holding its ID,
 * version, description, configuration module, configuration text file and uninstall module. It is
 * kept as a plain file, a line a record with the fields parted by tabs, read and written through a
 * FileLocation on the server's sys volume. open reads it; getProductInfo selects the record of a
 * product (a new, empty one when it has none); the set and getString members work on the selected
 * record; updateProductInfo writes the file with it; close ends the use. The int members return 0
 * when done, -1 when not.
 */
public class NInPDB
{
  static final String FOLDER = "SYSTEM";
  static final String FILE_NAME = "PRODUCTS.DAT";
  private static final int ID = 0;
  private static final int VERSION = 1;
  private static final int DESCRIPTION = 2;
  private static final int CONFIG_NLM = 3;
  private static final int CONFIG_TEXT_FILE = 4;
  private static final int UNINSTALL_NLM = 5;
  /**
   * Each record holds exactly FIELDS strings in this order. open pads short lines with empty
   * fields and drops extra ones.
   */
  private static final int FIELDS = 6;

  private String serverName;
  private FileLocation location;
  private Vector records;
  private String[] record;

  public NInPDB(String serverName)
  {
    this.serverName = serverName;
  }

  /** Reads the server's products.dat; a server without one has no records yet. */
  public int open()
  {
    if (serverName == null)
      return -1;
    // Both are reset, so a second open starts over and no earlier selection is written.
    records = new Vector();
    record = null;
    try
    {
      location = new FileLocation("netware://Servers/" + serverName + "/FileSystem/sys/" + FOLDER);
      if (!location.validate(true, true))
        return -1;
      // A missing file is not an error: the list starts empty, and the first updateProductInfo
      // writes the file.
      if (!location.fileExists(FILE_NAME))
        return 0;
      InputStream in = location.getInputStream(FILE_NAME);
      if (in == null)
        return -1;
      // ISO-8859-1 maps each byte to one char, so a byte read here is written back unchanged.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
      try
      {
        String line;
        while ((line = reader.readLine()) != null)
        {
          // Blank lines are dropped, so they are not written back.
          if (line.trim().equals(""))
            continue;
          String[] fields = new String[FIELDS];
          // The -1 limit keeps trailing empty fields: "A\t\t" gives three fields, not one.
          String[] read = line.split("\t", -1);
          for (int i = 0; i < FIELDS; i++)
            fields[i] = i < read.length ? read[i] : "";
          records.addElement(fields);
        }
      }
      finally
      {
        reader.close();
      }
    }
    catch (Exception e)
    {
      System.out.println("NInPDB.open: " + serverName + ": " + e);
      // A failed read leaves the database closed, so the other members return -1 instead of
      // working on part of the list.
      records = null;
      return -1;
    }
    return 0;
  }

  public int close()
  {
    if (records == null)
      return -1;
    records = null;
    record = null;
    location = null;
    return 0;
  }

  /**
   * Selects the record of the product (its ID matched without regard to case): 0 when there is one;
   * else -1, and a new empty record of that ID is selected, which updateProductInfo adds.
   */
  public int getProductInfo(String productName)
  {
    if (records == null || productName == null)
      return -1;
    for (int i = 0; i < records.size(); i++)
    {
      String[] fields = (String[]) records.elementAt(i);
      if (fields[ID].equalsIgnoreCase(productName))
      {
        // A copy is selected, so the set members leave the list alone until updateProductInfo.
        record = (String[]) fields.clone();
        return 0;
      }
    }
    // The ID comes first and the other five fields are empty, matching the FIELDS layout.
    record = new String[] {productName, "", "", "", "", ""};
    return -1;
  }

  /** Puts the selected record in the place of the product's record, or adds it, and writes the file. */
  public int updateProductInfo()
  {
    if (records == null || record == null)
      return -1;
    int i = 0;
    // Matched by ID without regard to case, as in getProductInfo; the first match is replaced.
    while (i < records.size() && !((String[]) records.elementAt(i))[ID].equalsIgnoreCase(record[ID]))
      i++;
    if (i < records.size())
      records.setElementAt(record.clone(), i);
    else
      records.addElement(record.clone());
    try
    {
      // The whole file is written again from the list, one record to a CRLF line.
      OutputStream out = location.getOutputStream(FILE_NAME);
      if (out == null)
        return -1;
      try
      {
        for (i = 0; i < records.size(); i++)
          out.write((String.join("\t", (String[]) records.elementAt(i)) + "\r\n").getBytes("ISO-8859-1"));
      }
      finally
      {
        out.close();
      }
    }
    catch (Exception e)
    {
      System.out.println("NInPDB.updateProductInfo: " + serverName + ": " + e);
      // The list already holds the change even though the file may not.
      return -1;
    }
    return 0;
  }

  private String get(int field)
  {
    return record == null ? null : record[field];
  }

  private void set(int field, String s)
  {
    // null is stored as "", so String.join never writes the text "null".
    if (record != null)
      record[field] = s == null ? "" : s;
  }

  public String getStringProductVersion()
  {
    return get(VERSION);
  }

  public String getStringProductDescription()
  {
    return get(DESCRIPTION);
  }

  public String getStringConfigNLM()
  {
    return get(CONFIG_NLM);
  }

  public String getStringConfigTextFile()
  {
    return get(CONFIG_TEXT_FILE);
  }

  public String getStringUninstallNLM()
  {
    return get(UNINSTALL_NLM);
  }

  public void setProductVersion(String s)
  {
    set(VERSION, s);
  }

  public void setProductDescription(String s)
  {
    set(DESCRIPTION, s);
  }

  public void setConfigNLM(String s)
  {
    set(CONFIG_NLM, s);
  }

  public void setConfigTextFile(String s)
  {
    set(CONFIG_TEXT_FILE, s);
  }

  public void setUninstallNLM(String s)
  {
    set(UNINSTALL_NLM, s);
  }
}
