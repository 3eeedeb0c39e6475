/*
 * Checks lookup in the NIMsg message file for the default locale, formatting with arguments, and
 * that a message put into one instance is seen by a new instance of the same name before anything
 * is saved. Saving writes TestMsgSave.properties in the working folder, which the test reads back
 * with java.util.Properties and deletes.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import org.junit.Test;

public class PropertiesMsgFileTest
{
  @Test
  public void getFormatPutSave() throws Exception
  {
    PropertiesMsgFile mf = new PropertiesMsgFile(InstallLocale.getDefault(), "NIMsg", null);
    assertEquals("License Agreement", mf.getMessage("LicenseEnvelopeUI.titleText"));
    // The single apostrophe stays in the output.
    assertEquals("it's 3", PropertiesMsgFile.formatString("it's {0}", new Object[] {Integer.valueOf(3)}));

    PropertiesMsgFile edit = new PropertiesMsgFile("TestMsgSave");
    edit.putMessage("Greeting", "Hello {0}");
    // A fresh instance named TestMsgSave already returns the message put in edit, formatted with
    // its argument.
    assertEquals("Hello you", new PropertiesMsgFile("TestMsgSave").getMessage("Greeting", new Object[] {"you"}));
    edit.saveMessageFile();
    Properties saved = new Properties();
    File file = new File("TestMsgSave.properties");
    try (FileInputStream in = new FileInputStream(file))
    {
      saved.load(in);
    }
    file.delete();
    assertEquals("Hello {0}", saved.getProperty("Greeting"));
  }

  @Test
  public void unknownKeyGivesTheKeyUnformatted()
  {
    PropertiesMsgFile mf = new ToolKit().getMsgFile();
    String key = "No.such.{0}.key";
    // An unknown key comes back as the very same string, with its placeholder unformatted.
    assertSame(key, mf.getMessage(key, new Object[] {"x"}));
    // With false an unknown key gives null instead of the key.
    assertNull(mf.getMessage(key, false));
  }
}
