/*
 * Builds small products in a temporary folder, serializes them, and runs the Driver on response
 * files that install or uninstall them. It then checks the files left on disk, the console file
 * and the product records. One-time setup writes a properties file describing tree T1 and server
 * NW1, an rpm shell script, and the zip, zsp and rpm media. Each test calls product() to serialize
 * a root node whose source is the media folder, then calls run() with the same name so the Driver
 * reads that product file. DoFastCopy is cleared before each test, so checks on it see only that
 * test's runs.
 */
package com.novell.application.install;

import static org.junit.Assert.*;

import com.novell.application.install.util.CpData;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.InstallLog;
import com.novell.application.install.util.ToolKit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Products made here, installed and removed by the Driver on local folders and on a stand-in server. */
public class ProductInstallTest
{
  /**
   * Temporary folder that holds every product file, response file and server folder; all other
   * paths are built below it.
   */
  static File root;
  static File media;
  /**
   * Local folder that the properties map to NW1's sys volume, so a server("x") location is sys/x
   * on disk and tests can read results straight from it.
   */
  static File sys;
  /**
   * File the properties name as NW1's console; the rpm test reads the LOAD lines from it.
   */
  static File console;

  @BeforeClass
  public static void setting() throws Exception
  {
    root = Files.createTempDirectory("product").toFile();
    sys = new File(root, "sys");
    console = new File(root, "console.log");
    File setting = new File(root, "standin.properties");
    try (FileWriter w = new FileWriter(setting))
    {
      // One tree T1 with container Acme, user Admin with supervisor rights on Acme, and server
      // NW1; forward slashes keep Windows paths intact inside the properties text.
      w.write("tree=T1\ncontainers=Acme\nusers=Admin\nuser.Admin.context=Acme\nuser.Admin.password=secret\n"
              + "user.Admin.rights.Acme=supervisor\nservers=NW1\nserver.NW1.context=Acme\n"
              + "server.NW1.volume.sys=" + sys.getPath().replace('\\', '/') + "\n"
              + "server.NW1.console=" + console.getPath().replace('\\', '/') + "\n");
    }
    // Points the netware.standin property at the file just written; server() names the same tree,
    // server, user and context.
    System.setProperty("netware.standin", setting.getPath());
    // Moves user.home under root so product records land in root/home/.installer/records, where
    // the tests look for them.
    System.setProperty("user.home", new File(root, "home").getPath());
    // Shell script at sys/bin/rpm, which is sys:/bin/rpm on NW1, that only echoes its arguments;
    // the rpm test looks for a LOAD of this path in the console file.
    File rpm = new File(sys, "bin/rpm");
    rpm.getParentFile().mkdirs();
    Files.write(rpm.toPath(), "#!/bin/sh\necho rpm $*\n".getBytes());
    rpm.setExecutable(true);
    media = new File(root, "media");
    media.mkdirs();
    // Each entry serves a check: "../evil.txt" must not land beside the destination, "/top.txt"
    // must land as top.txt inside it, docs/internal is excluded by group(), and keep.txt collides
    // with a file the remove test makes first.
    zip(new File(media, "app.zip"), "bin/app.sh", "app", "conf/app.cfg", "zip", "docs/readme.txt", "read",
        "docs/internal/notes.txt", "internal", "../evil.txt", "outside", "/top.txt", "top", "keep.txt", "zip");
    // Same base name as app.zip; the unpack test expects its conf/app.cfg to replace the zip's and
    // its extra.cfg to be added.
    zip(new File(media, "app.zsp"), "conf/app.cfg", "zsp", "conf/extra.cfg", "zsp only");
    Files.write(new File(media, "demo-1.0.rpm").toPath(), "rpm".getBytes());
    // srv.zip sits on the server volume under media, so the fast-copy test has a server-side
    // source.
    zip(new File(sys, "media/srv.zip"), "lib/a.dat", "A", "old.txt", "zip", "docs/internal/x.txt", "x");
    byte[] damaged = Files.readAllBytes(new File(sys, "media/srv.zip").toPath());
    // Arrays.copyOf pads with zero bytes, so bad.zip is srv.zip followed by 70000 zeros; the test
    // expects the fast copy to fail on it while the fallback still unpacks lib/a.dat.
    Files.write(new File(sys, "media/bad.zip").toPath(), java.util.Arrays.copyOf(damaged, damaged.length + 70000));
  }

  @Before
  public void freshRun()
  {
    // DoFastCopy stays in CpData across runs, so it is reset before every test.
    CpData.setData("DoFastCopy", null);
  }

  /**
   * Arguments alternate between entry name and entry text; an odd count throws
   * ArrayIndexOutOfBoundsException at the last name. Texts are written in the platform charset,
   * which read() also uses.
   */
  static void zip(File file, String... namesAndTexts) throws Exception
  {
    file.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
    {
      for (int i = 0; i < namesAndTexts.length; i += 2)
      {
        out.putNextEntry(new ZipEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes());
      }
    }
  }

  static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()));
  }

  /** A product of the groups and files given below a root node named name, whose source is the media folder. */
  static File product(String name, InstallNode... nodes) throws Exception
  {
    // The root node's name is what run() selects as name=ALL in the response file.
    InstallNode top = new InstallNode(name);
    top.addSourceLocation(new InstallLocationProxy(new FileLocation(media.getPath()), true, null, null));
    for (InstallNode node : nodes)
      top.add(node);
    // Named to match ProductFile in run(); calling product again with the same name, as the
    // fast-copy test does, replaces the earlier file.
    File file = new File(root, name + ".product");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      out.writeObject(top);
    }
    return file;
  }

  /**
   * Every group excludes docs/internal. With a null source the group adds none of its own, and the
   * tests expect it to unpack from the product root's media folder.
   */
  static ZipFileGroup group(String name, String archive, InstallLocationProxy source, FileLocation dest)
  {
    ZipFileGroup g = new ZipFileGroup();
    g.setAttribute("name", name);
    g.setAttribute("archiveName", archive);
    g.setAttribute("excludeList", "docs/internal");
    if (source != null)
      g.addSourceLocation(source);
    g.addDestinationLocation(new InstallLocationProxy(dest, false, null, null));
    return g;
  }

  /** A location on the stand-in server's sys volume that carries its login. */
  static FileLocation server(String path)
  {
    // The path is below NW1's sys volume, so server("unpack/dest") is sys/unpack/dest on disk.
    FileLocation l = new FileLocation("netware://Servers/NW1/FileSystem/sys/" + path);
    l.setTree("T1");
    l.setUser("Admin");
    l.setUserContext("Acme");
    l.setPassword("secret");
    return l;
  }

  /** Runs the Driver on a response file for mode that selects all of the product named name. */
  static void run(String mode, String name, boolean silent) throws Exception
  {
    File rsp = new File(root, name + "-" + mode + ".rsp");
    // ProductID is name + "1". For example, run("Install", "Unpack", true) writes
    // Unpack-Install.rsp with ProductID=Unpack1, and the record checked later is Unpack1.product.
    // Without Silent=TRUE the Driver shows its screens, so start() runs such runs on a thread of
    // their own.
    Files.write(rsp.toPath(), ("[Initialization]\nInstallationMode=" + mode + "\nProductFile=" + new File(root, name + ".product")
                               + "\nProductID=" + name + "1\n" + (silent ? "Silent=TRUE\n" : "") + "[Selected Nodes]\n" + name
                               + "=ALL\n").getBytes());
    // Tests assert right after this call, so they rely on the run being over when the constructor
    // returns; a failing run surfaces here as an InstallException.
    new Driver(new String[] {"/TEMPLATE=" + rsp});
  }

  @Test
  public void zipGroupUnpacksIntoItsDestination() throws Exception
  {
    File local = new File(root, "unpack/dest");
    ZipFileGroup g = group("Files", "app.zip", null, new FileLocation(local.getPath()));
    g.addDestinationLocation(new InstallLocationProxy(server("unpack/dest"), false, null, null));
    product("Unpack", g);
    run("Install", "Unpack", true);
    for (File dest : new File[] {local, new File(sys, "unpack/dest")})  // a local, then a server destination
    {
      assertEquals("app", read(new File(dest, "bin/app.sh")));
      assertEquals("top", read(new File(dest, "top.txt")));
      assertEquals("zsp", read(new File(dest, "conf/app.cfg")));     // the .zsp's own, not the zip's
      assertEquals("zsp only", read(new File(dest, "conf/extra.cfg")));
      assertTrue(new File(dest, "docs/readme.txt").isFile());
      assertFalse(new File(dest, "docs/internal").exists());        // excluded folder
      assertFalse(new File(dest.getParentFile(), "evil.txt").exists()); // entry with ".."
    }
    // The record is named after the ProductID that run() wrote.
    assertTrue(new File(root, "home/.installer/records/Unpack1.product").isFile());
  }

  @Test(expected = InstallException.class)
  public void groupWithAMissingSourceFailsTheRun() throws Exception
  {
    // The nomedia folder is never created, so this group's own source cannot be found.
    InstallLocationProxy missing = new InstallLocationProxy(new FileLocation(new File(root, "nomedia").getPath()), true, null, null);
    product("Missing", group("Files", "app.zip", missing, new FileLocation(new File(root, "missing").getPath())));
    run("Install", "Missing", true);
  }

  @Test
  public void removeModuleRemovesWhatTheInstallMade() throws Exception
  {
    File dest = new File(root, "remove/dest");
    dest.mkdirs();
    // keep.txt exists before the install, and app.zip also holds an entry of that name.
    Files.write(new File(dest, "keep.txt").toPath(), "mine".getBytes());
    product("Remove", group("Files", "app.zip", null, new FileLocation(dest.getPath())));
    run("Install", "Remove", true);
    assertTrue(new File(dest, "bin/app.sh").isFile());

    // Gets product ID Remove1, the ID that run() gave the install, with no destination path before
    // the /OUTPUT_TO_FILE flag.
    RemoveModule.main(new String[] {"x", new File(root, "remove.rsp").getPath(), "Remove", "S", "Remove1", "/OUTPUT_TO_FILE"});
    assertFalse(new File(dest, "bin/app.sh").exists());
    assertFalse(new File(dest, "top.txt").exists());
    assertTrue(new File(dest, "keep.txt").exists());               // there before the install: exist flag 1
    assertFalse(new File(root, "home/.installer/records/Remove1.product").exists());
  }

  @Test
  public void rpmInstallsAndIsRemovedOnTheServer() throws Exception
  {
    RPMFile rpm = new RPMFile();
    rpm.setAttribute("name", "Rpm");
    rpm.setAttribute("sourceFileName", "demo-1.0.rpm");
    rpm.setAttribute("installedName", "demo");
    rpm.addDestinationLocation(new InstallLocationProxy(server("rpms"), false, null, null));
    product("Rpm", rpm);
    run("Install", "Rpm", true);
    // (?s) lets .* span line breaks in the console file, and /+ accepts one or more slashes before
    // rpms.
    assertTrue(read(console).matches("(?s).*LOAD sys:/bin/rpm -Uv /+rpms/demo-1.0.rpm.*"));
    assertFalse(new File(sys, "rpms").exists());                      // complete takes the copy away

    // The uninstall run reuses Rpm.product and the ProductID Rpm1.
    run("Uninstall", "Rpm", true);
    assertTrue(read(console).contains("LOAD sys:/bin/rpm -e demo"));
  }

  @Test
  public void serverGroupUsesTheFastCopyAndFallsBackWhenItFails() throws Exception
  {
    File dest = new File(sys, "apps/demo");
    dest.mkdirs();
    Files.write(new File(dest, "old.txt").toPath(), "mine".getBytes());
    InstallLocationProxy source = new InstallLocationProxy(server("media"), true, null, null);
    product("Fast", group("Files", "srv.zip", source, server("apps/demo")));
    run("Install", "Fast", true);
    assertNull(CpData.getData("DoFastCopy"));                        // the agent's copy did it
    assertEquals("A", read(new File(dest, "lib/a.dat")));
    // old.txt held "mine" before the install; the zip's copy replaced it.
    assertEquals("zip", read(new File(dest, "old.txt")));
    // srv.zip's only docs entry lies under the excluded docs/internal, so no docs folder is made
    // at all.
    assertFalse(new File(dest, "docs").exists());

    run("Uninstall", "Fast", true);
    assertFalse(new File(dest, "lib/a.dat").exists());
    assertTrue(new File(dest, "old.txt").exists());                  // a conflict: there before

    // Rewrites Fast.product so the same group unpacks bad.zip into the same server folder.
    product("Fast", group("Files", "bad.zip", source, server("apps/demo")));
    run("Install", "Fast", true);
    assertEquals("0", CpData.getData("DoFastCopy"));                 // the agent failed it
    // lib/a.dat still holds A after the fallback unpacked bad.zip.
    assertEquals("A", read(new File(dest, "lib/a.dat")));

    InstallStatus cancelled = new InstallStatus("Fast", 0);
    cancelled.actionPerformed(null);                                  // Cancel pressed while the agent copies
    // The bad.zip run left "0" here, so it is reset for the null check below to show that the
    // cancelled unzip set nothing.
    CpData.setData("DoFastCopy", null);
    ZipFileGroup g = group("Files", "srv.zip", source, server("apps/cancel"));
    // The unzip returns 1 when the status it is given was cancelled before it started.
    assertEquals(1, g.scriptFileGroupUnzip(server("media"), server("apps/cancel"), cancelled));
    assertNull(CpData.getData("DoFastCopy"));                        // cancelled, not fallen back to the local copy
    // Closes the status window made above.
    cancelled.dispose();
  }

  @Test
  public void dbValidateCorrectsTheTypeAndNeedsAnArchiveAndLocations() throws Exception
  {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    InstallLog il = new InstallLog(new PrintStream(log, true));
    ZipFileGroup g = new ZipFileGroup();
    g.setAttribute("name", "G");
    // Type 2 is set on purpose; dbValidate is expected to set it back to 0.
    g.setArchiveType(2);
    g.addSourceLocation(new InstallLocationProxy(new FileLocation(media.getPath()), true, null, null));
    // Both messages appear after this single call, so validation goes on after the first problem
    // instead of stopping there.
    assertFalse(g.dbValidate(il));
    assertEquals(0, g.getArchiveType());
    assertTrue(log.toString().contains("The file group G names no archive file"));
    assertTrue(log.toString().contains("The file group G has no destination location"));

    g.setArchiveName("app.zip");
    g.addDestinationLocation(new InstallLocationProxy(new FileLocation(root.getPath()), false, null, null));
    // The same log is reused; once an archive name and a destination exist, validation passes.
    assertTrue(g.dbValidate(il));
  }

  @Test
  public void retryPromptAnswers() throws Exception
  {
    // A plain file sits where the Bad group needs a folder, so unpacking there fails and the retry
    // prompt appears.
    File bad = new File(root, "retry/notafolder");
    bad.getParentFile().mkdirs();
    Files.write(bad.toPath(), "file".getBytes());
    File good = new File(root, "retry/good");
    // Groups run in the order Bad, then Good, so whether Good's files appear shows whether the run
    // went past the failure.
    product("Retry", group("Bad", "app.zip", null, new FileLocation(bad.getPath())),
            group("Good", "app.zip", null, new FileLocation(good.getPath())));

    // Not silent, so the retry prompt is shown rather than the run cancelling.
    Thread driver = start("Retry");
    answer("Retry");
    answer("Skip");                                                   // asked again after Retry
    // Join is bounded at 20 s; a hung run leaves the thread alive and the assertion fails instead
    // of the test hanging.
    driver.join(20000);
    assertTrue(new File(good, "bin/app.sh").isFile());                // Skip goes on with the next group

    // Clears Good's output so the next run's effect can be seen.
    delete(good);
    driver = start("Retry");
    answer("Cancel");
    driver.join(20000);
    assertFalse(good.exists());                                       // Cancel ends the install

    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The default log is swapped for one that captures text, and is restored in finally so later
    // tests keep it even when the run throws.
    InstallLog saved = ToolKit.getDefaultToolKit().getLogFile();
    ToolKit.setLogFile(new InstallLog(new PrintStream(log, true)));
    try
    {
      run("Install", "Retry", true);                                  // a silent run asks nothing and cancels
    }
    finally
    {
      ToolKit.setLogFile(saved);
    }
    assertFalse(good.exists());
    assertTrue(log.toString().contains("could not be created while unpacking app.zip"));
  }

  /**
   * Deletes children first because File.delete fails on a non-empty folder; listFiles is null for
   * a plain or missing file, so the loop is skipped and only f.delete runs.
   */
  static void delete(File f)
  {
    File[] all = f.listFiles();
    for (int i = 0; all != null && i < all.length; i++)
      delete(all[i]);
    f.delete();
  }

  static Thread start(String name)
  {
    // Runnable cannot throw checked exceptions, so they are wrapped. They end only this thread, so
    // the test notices a failure through its assertions, not through the exception.
    Thread t = new Thread(() -> { try { run("Install", name, false); } catch (Exception e) { throw new RuntimeException(e); } });
    t.start();
    return t;
  }

  /** Waits for the retry prompt, presses label on it and waits until it is gone. */
  static void answer(String label) throws Exception
  {
    // Polls up to 500 times, 20 ms apart, which is about 10 s. A showing window with a Retry
    // button counts as the prompt, and label is then looked up on that same window.
    for (int i = 0; i < 500; i++, Thread.sleep(20))
      for (Window w : Window.getWindows())
        if (w.isShowing() && button(w, "Retry") != null)
        {
          // Clicks on the event thread and waits there; doClick(0) presses with no hold time.
          SwingUtilities.invokeAndWait(() -> button(w, label).doClick(0));
          // Waits up to about 5 s for the prompt to close, so the next answer() does not find and
          // click the same window again.
          for (int j = 0; j < 250 && w.isShowing(); j++)
            Thread.sleep(20);
          return;
        }
    throw new AssertionError("no retry prompt");
  }

  /**
   * Depth-first search over nested containers; returns the first button whose text equals label,
   * or null.
   */
  static AbstractButton button(Container c, String label)
  {
    for (Component each : c.getComponents())
    {
      if (each instanceof AbstractButton && label.equals(((AbstractButton) each).getText()))
        return (AbstractButton) each;
      AbstractButton b = each instanceof Container ? button((Container) each, label) : null;
      if (b != null)
        return b;
    }
    return null;
  }
}
