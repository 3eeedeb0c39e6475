/*
 * Describes tree T1 with server NW1, whose sys volume is a folder under a temporary root, and sets
 * T1 as the domain before the tests. They copy a file onto a server volume path, accept several
 * spellings of server paths, convert Trees paths to Servers paths, list a tree container, and
 * check that a location on a domain set with false asks its prompter only when validation may ask.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerFileLocationTest
{
  static File root;

  @BeforeClass
  public static void setting() throws Exception
  {
    root = Files.createTempDirectory("nw").toFile();
    File setting = new File(root, "standin.properties");
    try (FileWriter w = new FileWriter(setting))
    {
      w.write("tree=T1\ncontainers=Acme\nusers=Admin\nuser.Admin.context=Acme\nservers=NW1\n"
              + "server.NW1.context=Acme\nserver.NW1.volume.sys=" + new File(root, "sys").getPath().replace('\\', '/') + "\n");
    }
    System.setProperty("netware.standin", setting.getPath());
    // The one-argument form is the state the last test restores after setting T1 with false.
    NSIFileLocationImpl.setDomain("T1");
  }

  @Test
  public void copyOntoServerVolumeLandsInItsFolder() throws Exception
  {
    Files.write(new File(root, "a.txt").toPath(), "data".getBytes());
    FileLocation dest = new FileLocation("netware://Servers/NW1/FileSystem/sys/inst");
    assertTrue(dest.validate(false, true));
    // Copies a.txt under the new name b.txt; 0 is success, and the file lands in root/sys/inst.
    assertEquals(0, new CopyEngine().copy(new FileLocation(root.getPath()), dest, "a.txt", "b.txt", 4, null, null, null, null));
    assertEquals("data", new String(Files.readAllBytes(new File(root, "sys/inst/b.txt").toPath())));
    assertEquals(Collections.singletonList("b.txt"), Collections.list(dest.list()));
    assertEquals("NW1", dest.getServerName());
  }

  @Test
  public void pathSpellingsTreesAndUnknownServers() throws Exception
  {
    // The scheme may be missing or differ in case, and the server name may differ in case.
    for (String p : new String[] {"Netware://Servers/nw1/FileSystem/SYS", "Servers/NW1/FileSystem/sys"})
    {
      FileLocation loc = new FileLocation(p);
      assertTrue(p, loc.validate(false, false));
      // The implementation path is rebuilt from the parsed server and volume, so both spellings
      // give the same form.
      assertEquals(p, "Servers/" + loc.getServer() + "/FileSystem/" + loc.getMediaVolumeName(), loc.getImplPath());
    }
    assertFalse(new FileLocation("netware://Servers/NOPE/FileSystem/sys").validate(false, false));
    try
    {
      // A server path without FileSystem and a volume throws when listed.
      new FileLocation("netware://Servers/NW1").list();
      fail();
    }
    catch (InstallException e)
    {
      // a server path names a volume
    }
    // Volume object NW1_SYS in container Acme becomes server NW1 and volume sys, lower case, with
    // the rest of the path kept.
    assertEquals("Servers/NW1/FileSystem/sys/a/b", Util.convertPathFromTreesToServers("Trees/T1/Acme/NW1_SYS/a/b"));
    assertEquals("netware://Servers/NW1/FileSystem/sys", Util.convertPathFromTreesToServers("netware://Trees/T1/NW1_sys.Acme"));
    // A container path names no volume, so there is nothing to convert.
    assertNull(Util.convertPathFromTreesToServers("netware://Trees/T1/Acme"));
    assertEquals("netware://Servers/NW1/FileSystem/sys/x",
                 Util.buildNJCLServerToServerSourcePath(new FileLocation("Trees/T1/Acme/NW1_sys/x")).getPath());
    FileLocation tree = new FileLocation("netware://Trees/T1/Acme");
    assertTrue(tree.validate(false, false));
    // The tree container lists NW1_sys as a Volume and NW1 as an entry of its own.
    assertEquals("Volume", tree.getType("NW1_sys"));
    assertTrue(Collections.list(tree.list()).contains("NW1"));
  }

  @Test
  public void aServerWhoseDomainIsNotLoggedInAsksItsPrompter() throws Exception
  {
    NSIFileLocationImpl.setDomain("T1", false);
    boolean[] asked = {false};
    FileLocation loc = new FileLocation("netware://Servers/NW1/FileSystem/sys", l -> asked[0] = true, null);
    // Without leave to ask, validation fails and the prompter is not called.
    assertFalse(loc.validate(false, false));
    assertFalse(asked[0]);
    assertTrue(loc.validate(true, false));
    assertTrue(asked[0]);
    // Restores the domain state the other tests expect.
    NSIFileLocationImpl.setDomain("T1");
  }
}
