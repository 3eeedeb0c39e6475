/*
 * Sets up tree PT with server PS1, whose sys volume, DOS folder and console log are folders and
 * files under a temporary root, then reuses LoginTest's root and run() for a silent response file,
 * logs in as Admin and creates one proxy shared by both tests. The first test checks that
 * connecting copied three modules into the sys volume, then loads and unloads a module, sends a
 * console command, stores a key and works a file through the DOS calls, mapped to the dos folder.
 * The second checks failure codes and the error for an unknown server.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteNLMProxyTest
{
  static File root;
  static RemoteNLMProxy proxy;

  @BeforeClass
  public static void connect() throws Exception
  {
    root = Files.createTempDirectory("agent").toFile();
    File setting = new File(root, "standin.properties");
    String dir = root.getPath().replace('\\', '/');
    try (FileWriter w = new FileWriter(setting))
    {
      w.write("tree=PT\ncontainers=Acme\nusers=Admin\nuser.Admin.context=Acme\nuser.Admin.password=secret\n"
              + "servers=PS1\nserver.PS1.context=Acme\nserver.PS1.volume.sys=" + dir + "/sys\n"
              + "server.PS1.dos=" + dir + "/dos\nserver.PS1.console=" + dir + "/console.log\nserver.PS1.address=10.1.2.3\n");
    }
    System.setProperty("netware.standin", setting.getPath());
    // LoginTest.run writes its response file under LoginTest.root, so that root is pointed at this
    // class's folder first.
    LoginTest.root = root;
    LoginTest.run(true);
    assertTrue(NSIAuthenticator.loginToDomain("TREE", "PT", ".Admin.Acme", "secret"));
    // Created only after the tree session exists.
    proxy = new RemoteNLMProxy("PS1");
  }

  @Test
  public void connectCopiesTheAgentThenModulesLoadAndADosFileIsWritten() throws Exception
  {
    assertEquals(Arrays.asList("cpdata.nlm", "niagent.nlm", "nisp.nlm"),
                 Arrays.asList(new File(root, "sys/ni/nis30/bin").list()).stream().sorted().toList());
    assertTrue(proxy.isNLMLoaded("niagent.nlm"));
    // Upper case and no extension still match the loaded nisp.nlm.
    assertTrue(proxy.isNLMLoaded("NISP"));
    assertTrue(proxy.loadRemoteNLM("mymod.nlm"));
    assertTrue(proxy.isNLMLoaded("mymod.nlm"));
    assertTrue(proxy.unloadRemoteNLM("mymod.nlm"));
    assertFalse(proxy.isNLMLoaded("mymod.nlm"));
    assertTrue(proxy.executeConsoleCommand("SET MY VALUE = 1"));
    // Each console command is written to the server's console log with CONSOLE in front.
    assertTrue(new String(Files.readAllBytes(new File(root, "console.log").toPath())).contains("CONSOLE SET MY VALUE = 1"));
    proxy.CPDataSet("K1", "v1");
    assertEquals("v1", proxy.CPDataGet("K1"));

    // The drive letter is dropped: C:\NWSERVER\MY lands in root/dos/NWSERVER/MY.
    assertTrue(proxy.makeDOSDirectory("C:\\NWSERVER\\MY"));
    // 0 is success; false opens the file for the writes that follow, and true further down opens
    // it for reading.
    assertEquals(0, proxy.dosOpen("C:\\NWSERVER\\MY\\A.TXT", false));
    assertEquals(0, proxy.dosWrite("written\r\n".getBytes()));
    assertEquals(0, proxy.dosClose(false));
    assertEquals("written\r\n", new String(Files.readAllBytes(new File(root, "dos/NWSERVER/MY/A.TXT").toPath())));
    assertEquals(Collections.singletonList("A.TXT"), proxy.getDOSFileList("C:\\NWSERVER\\MY"));
    Date late = new GregorianCalendar(2024, 2, 5, 17, 30, 20).getTime(); // the time's top bit set
    assertTrue(proxy.setFileDateTime("C:\\NWSERVER\\MY\\A.TXT", late));
    // Compared in whole seconds, since that is how far the returned time is checked.
    assertEquals(late.getTime() / 1000, proxy.getFileDateTime("C:\\NWSERVER\\MY\\A.TXT").getTime() / 1000);
    assertEquals(0, proxy.dosOpen("C:\\NWSERVER\\MY\\A.TXT", true));
    // The RemoteResponse passed in receives the agent's provider code, as the failure test reads
    // it.
    assertEquals("written\r\n", new String(proxy.dosRead(new RemoteResponse())));
    assertEquals(0, proxy.dosClose(true));
    assertTrue(proxy.unlinkDOSFile("C:\\NWSERVER\\MY\\A.TXT"));
    assertFalse(new File(root, "dos/NWSERVER/MY/A.TXT").exists());
    assertEquals("10.1.2.3", proxy.getIPAddress());
  }

  @Test
  public void failedAgentRepliesAndAnUnknownServer() throws Exception
  {
    // the agent answers a failure code for what is not there
    assertNull(proxy.CPDataGet("NO_SUCH_KEY"));
    // Opening a missing file gives -1, and a read after it gives null with -1 as the code.
    assertEquals(-1, proxy.dosOpen("C:\\NO\\SUCH.TXT", true));
    RemoteResponse r = new RemoteResponse();
    assertNull(proxy.dosRead(r));
    assertEquals(-1, r.providerCode);
    // An unknown verb is answered with provider code 7.
    assertEquals(7, proxy.sendCommand(999, null, 0).providerCode); // an unknown verb
    try
    {
      new RemoteNLMProxy("NOPE");
      fail();
    }
    catch (InstallException e)
    {
      // The message ends with COULD_NOT_GET_SERVER_CONTEXT in hexadecimal.
      assertTrue(e.getMessage(), e.getMessage().endsWith(Integer.toHexString(RemoteNLMProxy.COULD_NOT_GET_SERVER_CONTEXT)));
    }
  }
}
