/*
 * Checks ConfigFile and NetWareDosConfigFile, editors for startup-style configuration files. The
 * tests cover line search and insertion, writing back on close with the old file kept as a .org
 * backup, one editor shared between opens of the same file until the last close, and read-only
 * files. They also cover files on a server volume and on a DOS partition mapped to local folders
 * through a properties file. A response file in Install mode is set for the whole class, and the
 * previous one is put back afterwards.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * ToolKit's response file from before this class, restored after the class ends.
   */
  static ResponseFile saved;

  @BeforeClass
  public static void responseFile() throws Exception
  {
    saved = ToolKit.getDefaultToolKit().getResponseFile();
    File f = File.createTempFile("config", ".rsp");
    f.deleteOnExit();
    Files.write(f.toPath(), "[Initialization]\nInstallationMode=Install\n".getBytes());
    ResponseFile rf = new ResponseFile(f.getPath());
    rf.initialize(false, true);
    ToolKit.setResponseFile(rf);
  }

  @AfterClass
  public static void restore()
  {
    ToolKit.setResponseFile(saved);
  }

  /**
   * Writes the lines into this test's own temporary folder, one per line.
   */
  private Path ncf(String name, String... lines) throws Exception
  {
    Path p = tmp.getRoot().toPath().resolve(name);
    Files.write(p, Arrays.asList(lines));
    return p;
  }

  @Test
  public void editingAnNcfWritesItBackAndKeepsTheOldOneAsBackup() throws Exception
  {
    Path p = ncf("startup.ncf", "LOAD A.NLM", "LOAD B.NLM");
    ConfigFile cf = ConfigFile.open(tmp.getRoot().getPath(), "startup.ncf", false);
    assertEquals(2, cf.getLineCount());
    // Inserts after the first line matching "load a.nlm" regardless of case and returns 0, so C
    // lands between A and B.
    assertEquals(0, cf.insertLine("LOAD C.NLM", "load a.nlm"));
    assertEquals(0, cf.insertLine("; end", ConfigFileEditor.END));
    // An anchor that matches nothing returns -1 and leaves the lines unchanged, as the file
    // contents show.
    assertEquals(-1, cf.insertLine("LOAD D.NLM", "no such line"));
    assertEquals(0, cf.close());
    assertEquals(Arrays.asList("LOAD A.NLM", "LOAD C.NLM", "LOAD B.NLM", "; end"), Files.readAllLines(p));
    // The backup keeps the content from before the edits, under the same name with .org in place
    // of the extension.
    assertEquals(Arrays.asList("LOAD A.NLM", "LOAD B.NLM"), Files.readAllLines(p.resolveSibling("startup.org")));
  }

  @Test
  public void searchWithAndWithoutCaseCommentsAndWholeWords() throws Exception
  {
    ncf("s.ncf", "; Load Old.NLM", "load aha2940.ham port=330", "", "LOAD CDROM");
    ConfigFile cf = ConfigFile.open(tmp.getRoot().getPath(), "s.ncf", false);
    // Returns index 1 only when case is ignored; the sensitive search misses.
    assertEquals(1, cf.searchAdv("LOAD AHA2940.HAM", ConfigFileEditor.CASE_INSENSITIVE));
    assertEquals(-1, cf.searchAdv("LOAD AHA2940.HAM", ConfigFileEditor.CASE_SENSITIVE));
    // The match at index 0 is a commented line, so it is found only when comments are included.
    assertEquals(0, cf.searchAdv("load old.nlm", ConfigFileEditor.INCLUDE_COMMENT));
    assertEquals(-1, cf.searchAdv("load old.nlm", ConfigFileEditor.EXCLUDE_COMMENT));
    // AHA is only part of the word aha2940, so whole-word compare fails where part-word compare
    // finds index 1.
    assertEquals(-1, cf.searchAdv("AHA", ConfigFileEditor.WHOLE_WORD_COMPARE));
    assertEquals(1, cf.searchAdv("AHA", ConfigFileEditor.PART_WORD_COMPARE));
    // Empty text with no flags matches index 2, the empty line, rather than the first line.
    assertEquals(2, cf.searchAdv("", 0));
    // search ignores case: "cdrom" finds "LOAD CDROM" at index 3.
    assertEquals(3, cf.search("cdrom"));
    cf.close();
  }

  @Test
  public void openSharesTheEditorUntilItsLastClose() throws Exception
  {
    String dir = tmp.getRoot().getPath();
    Path p = ncf("a.ncf", "LOAD A.NLM");
    ConfigFile a = ConfigFile.open(dir, "a.ncf", false);
    // A trailing separator and an upper-case name still resolve to the same editor.
    ConfigFile b = ConfigFile.open(dir + File.separator, "A.NCF", false);
    assertSame(a, b);
    a.writeLine("LOAD X.NLM", 0);
    // The first close returns 0 and writes the change, even though b still holds the editor.
    assertEquals(0, a.close());
    assertEquals(Arrays.asList("LOAD X.NLM"), Files.readAllLines(p));
    // Three opens so far and three closes below; only after the last close does open make a new
    // editor.
    assertSame(a, ConfigFile.open(dir, "a.ncf", false));
    a.close();
    b.close();
    ConfigFile c = ConfigFile.open(dir, "a.ncf", false);
    assertNotSame(a, c);
    assertEquals("LOAD X.NLM", c.readLine(0));
    c.close();
  }

  @Test
  public void aReadOnlyFileAndItsBackupStayReadOnly() throws Exception
  {
    Path p = ncf("ro.ncf", "MOUNT ALL");
    // POSIX permissions work only on file systems that support them.
    Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("r--r--r--"));
    ConfigFile cf = ConfigFile.open(tmp.getRoot().getPath(), "ro.ncf", false);
    cf.insertLine("LOAD NISP.NLM", ConfigFileEditor.END);
    assertEquals(0, cf.close());
    assertEquals(Arrays.asList("MOUNT ALL", "LOAD NISP.NLM"), Files.readAllLines(p));
    NINativeRoutines nr = new NINativeRoutines();
    // Bit 4 of the stream attributes is the right to write; it stays cleared on both the file and
    // its .org backup.
    assertFalse(nr.getStreamAttributes(p.toString()).get(4));
    assertFalse(nr.getStreamAttributes(p.resolveSibling("ro.org").toString()).get(4));
  }

  @Test
  public void serverFilesOnAVolumeAndOnTheDosPartition() throws Exception
  {
    File root = tmp.getRoot();
    File setting = new File(root, "standin.properties");
    try (FileWriter w = new FileWriter(setting))
    {
      // NW1's sys volume and its DOS partition both map to local folders below the temporary root.
      w.write("tree=T1\ncontainers=Acme\nusers=Admin\nuser.Admin.context=Acme\nservers=NW1\nserver.NW1.context=Acme\n"
              + "server.NW1.volume.sys=" + new File(root, "sys").getPath().replace('\\', '/') + "\n"
              + "server.NW1.dos=" + new File(root, "dos").getPath().replace('\\', '/') + "\n");
    }
    System.setProperty("netware.standin", setting.getPath());
    // Sets the tree to T1, the one the properties describe.
    NSIFileLocationImpl.setDomain("T1");
    new File(root, "sys/system").mkdirs();
    Files.write(new File(root, "sys/system/autoexec.ncf").toPath(), "MOUNT ALL\n".getBytes());
    ConfigFile vol = ConfigFile.open("netware://Servers/NW1/FileSystem/sys/system", "autoexec.ncf", false);
    assertSame(vol, ConfigFile.open("NW1", "SYS:\\SYSTEM", "AUTOEXEC.NCF", false));
    vol.insertLine("LOAD NISP.NLM", ConfigFileEditor.END);
    vol.close();
    // A second close after the editor is released still returns 0.
    assertEquals(0, vol.close());
    assertEquals(Arrays.asList("MOUNT ALL", "LOAD NISP.NLM"), Files.readAllLines(new File(root, "sys/system/autoexec.ncf").toPath()));

    new File(root, "dos/NWSERVER").mkdirs();
    Files.write(new File(root, "dos/NWSERVER/STARTUP.NCF").toPath(), "LOAD CDROM\r\n".getBytes());
    NetWareDosConfigFile dos = NetWareDosConfigFile.netWareDosOpen("NW1", "C:\\NWSERVER", "STARTUP.NCF");
    // readLine returns the line without its CRLF ending.
    assertEquals("LOAD CDROM", dos.readLine(0));
    dos.insertLine("LOAD AHA2940.HAM", ConfigFileEditor.BEGIN);
    assertEquals(0, dos.close());
    // The written file keeps CRLF endings, and BEGIN puts the new line first.
    assertEquals("LOAD AHA2940.HAM\r\nLOAD CDROM\r\n", new String(Files.readAllBytes(new File(root, "dos/NWSERVER/STARTUP.NCF").toPath())));
    assertEquals("LOAD CDROM\r\n", new String(Files.readAllBytes(new File(root, "dos/NWSERVER/STARTUP.org").toPath())));
  }
}
