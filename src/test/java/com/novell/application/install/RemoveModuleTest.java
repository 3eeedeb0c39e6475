/*
 * Checks that RemoveModule turns its arguments into an uninstall response file that the Driver
 * then reads, and that the Driver refuses a missing response file or an unknown argument.
 */
package com.novell.application.install;

import static org.junit.Assert.*;

import com.novell.application.install.util.ResponseFile;
import com.novell.application.install.util.ToolKit;
import java.io.File;
import org.junit.Test;

public class RemoveModuleTest
{
  @Test
  public void writesUninstallResponseFileAndDriverReadsItBack() throws Exception
  {
    File file = File.createTempFile("remove", ".rsp");
    // Argument order: one argument this test does not check, then response file path, product
    // name, session, product ID, destination path and the /OUTPUT_TO_FILE flag.
    RemoveModule.main(new String[] {"x", file.getPath(), "MyProduct", "MySession", "PROD1", "/dest/path", "/OUTPUT_TO_FILE"});

    ResponseFile rf = new ResponseFile(file.getPath());
    rf.initialize(false, true);
    assertEquals("Uninstall", rf.getString("Initialization", "InstallationMode"));
    assertEquals("MyProduct", rf.getString("Initialization", "Product"));
    assertEquals("PROD1", rf.getString("Initialization", "ProductID"));
    assertEquals("MySession", rf.getString("Initialization", "ProductLocationSession"));
    assertEquals("/dest/path", rf.getString("Initialization", "ProductLocation")); // before a flag
    assertEquals("ALL", rf.getString("Selected Nodes", "MyProduct"));
    // After main, the Driver is in Uninstall mode, and a new ToolKit sees the same response file
    // as the default one.
    assertEquals("Uninstall", Driver.getInstance().getInstallationMode());
    assertSame(ToolKit.getDefaultToolKit().getResponseFile(), new ToolKit().getResponseFile());
  }

  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void fewerThanFiveArgumentsFail() throws Exception
  {
    // Only four arguments, with no product ID, so reading the fifth throws.
    new RemoveModule(new String[] {"x", "f.rsp", "MyProduct", "MySession"});
  }

  @Test
  public void driverRefusesMissingResponseFileAndUnknownArgument()
  {
    // Both the missing template and the unknown switch must throw InstallException with a message.
    for (String arg : new String[] {"/TEMPLATE=/no/such/file.rsp", "/BOGUS"})
    {
      try
      {
        new Driver(new String[] {arg});
        fail(arg);
      }
      catch (com.novell.application.install.util.InstallException e)
      {
        assertNotNull(e.getMessage());
      }
    }
  }
}
