/*
 * Runs install scripts end to end on a server described by a properties file, whose volumes, DOS
 * partition and console log are folders and a file under one temporary directory. setting builds
 * that layout once, runs the Driver on an empty product and logs in; every test relies on that
 * state and on the static folders. Tests write a script onto the cd volume and either install it
 * as a file group through the Driver (install) or hand it straight to IlsScriptParser (parse).
 * pressingOk runs the work on its own thread and clicks OK on each script error dialog, so a
 * failing line cannot block the run. consoleDuring reads back what the script's CONSOLE lines
 * wrote to the log.
 */
package com.novell.application.install;

import static org.junit.Assert.*;

import com.novell.application.install.util.CpData;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.NSIAuthenticator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/** Install scripts run by a file group through the Driver, and the parser's rules, on a stand-in server. */
public class IlsScriptParserTest
{
  /**
   * root holds everything the tests create; cd and sys are the folders the properties map to the
   * server's cd and sys volumes, and console is its console log.
   */
  static File root;
  static File cd;
  static File sys;
  static File console;

  @BeforeClass
  public static void setting() throws Exception
  {
    root = Files.createTempDirectory("ils").toFile();
    // Properties text treats a backslash as an escape, so a Windows temporary path is written with
    // forward slashes.
    String dir = root.getPath().replace('\\', '/');
    File setting = new File(root, "standin.properties");
    try (FileWriter w = new FileWriter(setting))
    {
      w.write("tree=IT\ncontainers=Acme\nusers=Admin\nuser.Admin.context=Acme\nuser.Admin.password=secret\n"
              + "user.Admin.rights.Acme=supervisor\nservers=IS1\nserver.IS1.context=Acme\nserver.IS1.volume.sys=" + dir
              + "/sys\nserver.IS1.volume.cd=" + dir + "/cd\nserver.IS1.dos=" + dir + "/dos\nserver.IS1.console=" + dir
              + "/console.log\n");
    }
    System.setProperty("netware.standin", setting.getPath());
    // Points user.home into root, so anything the run puts under the home directory stays inside
    // the temporary tree.
    System.setProperty("user.home", new File(root, "home").getPath());
    cd = new File(root, "cd");
    sys = new File(root, "sys");
    console = new File(root, "console.log");
    new File(cd, "data").mkdirs();
    // nls/4 is where the message file test puts msgs.txt; 4 is also what %{NWLANG} prints in the
    // variables test.
    new File(cd, "nls/4").mkdirs();
    // dos/nwserver is on the folder mapped as the server's DOS partition, which FILEVERSION NWBOOT
    // reads.
    new File(root, "dos/nwserver").mkdirs();
    // Each data file holds its own name as its text, so a later copy's content shows which source
    // it came from.
    for (String name : new String[] {"a.txt", "b.txt", "c.bmp"})
      Files.write(new File(cd, "data/" + name).toPath(), name.getBytes());
    File rsp = new File(root, "start.rsp");
    // Selected Nodes is empty, so this first Driver run installs nothing.
    Files.write(rsp.toPath(), ("[Initialization]\nInstallationMode=Install\nProductFile=" + product("START", null)
                               + "\nSilent=TRUE\n[Selected Nodes]\n").getBytes());
    new Driver(new String[] {"/TEMPLATE=" + rsp});
    assertTrue(NSIAuthenticator.loginToDomain("TREE", "IT", ".Admin.Acme", "secret"));
  }

  /** A location on the stand-in server that carries its login. */
  static FileLocation server(String path)
  {
    // The first element after FileSystem is the volume, as in server("cd") or server("sys/demo").
    FileLocation l = new FileLocation("netware://Servers/IS1/FileSystem/" + path);
    l.setTree("IT");
    l.setUser("Admin");
    l.setUserContext("Acme");
    l.setPassword("secret");
    return l;
  }

  /** A product named name read from the server's cd volume, with a group that runs script (when not null) into sys:demo. */
  static File product(String name, String script) throws Exception
  {
    InstallNode top = new InstallNode(name);
    top.addSourceLocation(new InstallLocationProxy(server("cd"), true, null, null));
    if (script != null)
    {
      DirectoryFileGroup g = new DirectoryFileGroup();
      g.setAttribute("name", "Scripts");
      g.setAttribute("script", "job.ils");
      // Turns the fast copy off for the group, so install runs the group's copies the ordinary
      // way.
      g.setAttribute("useSpeedCopy", Boolean.FALSE);
      g.addDestinationLocation(new InstallLocationProxy(server("sys/demo"), false, null, null));
      top.add(g);
      // Every call rewrites job.ils on the cd volume, so only the latest product's script is
      // there.
      Files.write(new File(cd, "job.ils").toPath(), script.getBytes());
    }
    File file = new File(root, name + ".product");
    // The node tree is serialized, and the response file names this file as its ProductFile.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      out.writeObject(top);
    }
    return file;
  }

  /** Installs the product with the Driver (silently), pressing OK on each error box; the number of boxes. */
  static int install(String name, String script) throws Exception
  {
    File rsp = new File(root, name + ".rsp");
    // NAME=ALL selects the whole product, so its group and script run.
    Files.write(rsp.toPath(), ("[Initialization]\nInstallationMode=Install\nProductFile=" + product(name, script)
                               + "\nSilent=TRUE\n[Selected Nodes]\n" + name + "=ALL\n").getBytes());
    return pressingOk(() -> new Driver(new String[] {"/TEMPLATE=" + rsp}));
  }

  interface Run
  {
    void run() throws Exception;
  }

  /** Runs r on a thread, pressing OK on each script error box it shows; the number of boxes. Rethrows r's exception. */
  static int pressingOk(Run r) throws Exception
  {
    // A lambda cannot assign a local, so the worker's exception goes into this one-element array
    // and is rethrown once the thread ends.
    Exception[] failed = {null};
    Thread t = new Thread(() -> { try { r.run(); } catch (Exception e) { failed[0] = e; } });
    t.start();
    List<Window> boxes = new ArrayList<Window>();
    // Polls every 50 ms while the worker lives; a dialog already in boxes is not counted again if
    // it is still showing on the next poll.
    while (t.isAlive())
    {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof Dialog && "Install Script Error".equals(((Dialog) w).getTitle()) && !boxes.contains(w))
        {
          boxes.add(w);
          for (Component c : all(w, new ArrayList<Component>()))
            if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))
              SwingUtilities.invokeAndWait(() -> ((AbstractButton) c).doClick(0));
        }
      t.join(50);
    }
    if (failed[0] != null)
      throw failed[0];
    return boxes.size();
  }

  /**
   * Collects every descendant depth first, so buttons nested in panels are found too.
   */
  static List<Component> all(Container c, List<Component> into)
  {
    for (Component each : c.getComponents())
    {
      into.add(each);
      if (each instanceof Container)
        all((Container) each, into);
    }
    return into;
  }

  /** The console lines the server logged while r ran. */
  static List<String> consoleDuring(Run r) throws Exception
  {
    // Counts the lines already in the log so only lines appended during r are read; a log not yet
    // created counts as 0.
    int before = console.exists() ? Files.readAllLines(console.toPath()).size() : 0;
    r.run();
    List<String> lines = new ArrayList<String>();
    for (String line : Files.readAllLines(console.toPath()).subList(before, Files.readAllLines(console.toPath()).size()))
      if (line.contains(" CONSOLE "))
        lines.add(line.substring(line.indexOf(" CONSOLE ") + 9));
    return lines;
  }

  static int[] parse(String script) throws Exception
  {
    return parse(script, false);
  }

  /**
   * Parses the script, read from the server's cd volume, into its sys volume, with the fast copy or
   * not; pressing OK on each error box. {parse()'s result, the number of boxes}.
   */
  static int[] parse(String script, boolean speedCopy) throws Exception
  {
    Files.write(new File(cd, "t.ils").toPath(), script.getBytes());
    // rc[0] starts at -9 so a parse that never returned stays visible; rc[1] gets the box count.
    int[] rc = {-9, 0};
    rc[1] = pressingOk(() -> rc[0] = new IlsScriptParser(server("cd"), server("sys/t"), "t.ils", null, null, speedCopy)
                                       .parse());
    return rc;
  }

  @Test
  public void aGroupsScriptInstallsThroughTheDriverAndAFailingOneFailsTheGroup() throws Exception
  {
    // The script sets NAME, copies the two .txt files into sys:demo\docs, writes the product
    // record and logs; no error box is expected.
    List<String> logged = consoleDuring(() -> assertEquals(0, install("DEMO", "VALUESET NAME,'Demo Product'\n"
      + "COPYFILE 0,0,1,1,0,NWSRC,data\\*.txt,0,0,SYS,demo\\docs,0,0\nPRODUCTRECORD DEMO,1,%{NAME}\nCONSOLE done %{NAME}\n")));
    assertEquals(Arrays.asList("done Demo Product"), logged);
    assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(new File(sys, "demo/docs").list()).stream().sorted().toList());
    assertEquals("DEMO\t\tDemo Product\t\t\t\r\n", new String(Files.readAllBytes(new File(sys, "SYSTEM/PRODUCTS.DAT").toPath())));
    try
    {
      // Here COPYFILE ends at its volume SYS with no destination folder; the group fails, and the
      // Driver reports the node as not installed.
      install("BAD", "COPYFILE 0,0,1,1,0,NWSRC,data\\a.txt,0,0,SYS\nCONSOLE not run\n");
      fail();
    }
    catch (InstallException e)
    {
      assertEquals("1 nodes of BAD could not be installed", e.getMessage());
    }
  }

  @Test
  public void tokensSplitAtEveryCommaAndLoseAQuoteAtEachEnd() throws Exception
  {
    int[][] rc = {null};
    // Tokens split at every comma even inside quotes and lose one quote at each end: "g,h" gives
    // g, "it's" keeps its apostrophe, empty tokens between commas drop out, and $A only stands for
    // a value as a whole token.
    List<String> logged = consoleDuring(() -> rc[0] = parse("valueset A,\"two words\"\nVALUESET B, 'x' ; a comment\n"
      + "VALUESET C,\"it's\"\nVALUESET D,a,,b\nVALUESET E,,f\nVALUESET F,\"g,h\"\n"
      + "CONSOLE %{A}|%{B}|%{C}|%{D}|%{E}|%{F}|$A\nCONSOLE $A\nVALUESET ONLYONE\nCONSOLE not run\n"));
    assertEquals(Arrays.asList("two words|x|it's|a|f|g|$A", "two words"), logged);
    // VALUESET with no value shows one box, ends the parse with 1 and stops before the last
    // CONSOLE.
    assertArrayEquals(new int[] {1, 1}, rc[0]);
  }

  @Test
  public void variablesComeFromPercentBracesAndDollarTokens() throws Exception
  {
    int[][] rc = {null};
    // Names ignore case; VALUEADD N,$N doubles 5 to 10 and -3 leaves 7; IS_SUBSTRING finds c]
    // ignoring case at zero-based 3 in [abc]-[abc].
    List<String> logged = consoleDuring(() -> rc[0] = parse("VALUESET X,abc\nGETPATH Y,0,[%{x}]-[%{X}]\nVALUESET N,5\n"
      + "VALUEADD N,$N\nVALUEADD N,-3\nIS_SUBSTRING %{Y},C],P\nCONSOLE %{Y} %{N} %{P} %{NWLANG} %{SYS}\n"
      + "CONSOLE %{NOPE}\nCONSOLE not run\n"));
    // The unknown %{NOPE} stops the script, so the final CONSOLE never logs.
    assertEquals(Arrays.asList("[abc]-[abc] 7 3 4 netware://Servers/IS1/FileSystem/sys"), logged);
    // an unknown variable: its box, then the line's syntax error box
    assertArrayEquals(new int[] {1, 2}, rc[0]);
  }

  @Test
  public void gotosLandJustAfterTheirLabel() throws Exception
  {
    int[][] rc = {null};
    List<String> logged = consoleDuring(() -> rc[0] = parse("CONSOLE 1\nGOTO FWD\n; a comment\n\nCONSOLE skipped\n"
      + "LABEL fwd\nCONSOLE 2\nVALUESET I,0\nLABEL BACK\nVALUEADD I,1\nCONSOLE loop %{I}\nGOTOIFLESS %{I},2,BACK\n"
      + "SGOTOIFGREATER 9,10,S\nCONSOLE skipped\nLABEL S\nGOTOIFGREATER 9,10,NOWHERE\n@FILESET\nCONSOLE skipped\n"
      + "CONSOLE skipped\nCONSOLE skipped\nCONSOLE skipped\nCONSOLE skipped\nCONSOLE after fileset\n@STARTINSTALLCOMMAND\n"
      + "CONSOLE skipped\n@ENDINSTALLCOMMAND\nCONSOLE 3\nQUIT\nCONSOLE skipped\n"));
    assertEquals(Arrays.asList("1", "2", "loop 1", "loop 2", "after fileset", "3"), logged);
    assertArrayEquals(new int[] {0, 0}, rc[0]);
    assertArrayEquals(new int[] {1, 1}, parse("GOTO NOWHERE\nCONSOLE not run\n"));
  }

  @Test
  public void wildcardsMatchAsDosNamesDo() throws Exception
  {
    new File(sys, "w").mkdirs();
    for (String name : new String[] {"A.EXE", "NOTES.TXT", "README", "SERVER.EXE"})
      Files.write(new File(sys, "w/" + name).toPath(), name.getBytes());
    // The expectations show * spans any run of letters, ? takes exactly one (so ????.EXE misses
    // A.EXE), case is ignored, README.* matches a name without extension, and *.TX does not match
    // .TXT.
    String[] patterns = {"SERV*.EXE", "*.EXE", "A*.EXE", "s*.exe", "?????.TXT", "N?TES.*", "READ*", "README.*", "*.TX",
                         "????.EXE", "*"};
    StringBuilder script = new StringBuilder("GETPATH W,0,SYS:\\w\n");
    for (String p : patterns)
      script.append("VALUESET F,none\nCHECKFILE W,").append(p).append(",0,0,F\nCONSOLE ").append(p).append(" %{F}\n");
    List<String> logged = consoleDuring(() -> parse(script.toString()));
    // Where several names match, these expectations give A.EXE, the first in name order.
    assertEquals(Arrays.asList("SERV*.EXE SERVER.EXE", "*.EXE A.EXE", "A*.EXE A.EXE", "s*.exe SERVER.EXE",
                               "?????.TXT NOTES.TXT", "N?TES.* NOTES.TXT", "READ* README", "README.* README", "*.TX none",
                               "????.EXE none", "* A.EXE"), logged);
  }

  /** An NLM's header: the magic text, the version marker at at with major, minor, build, the description at 131. */
  static byte[] nlm(String magic, int at, int[] version, String description)
  {
    // 400 little-endian bytes: magic at 0, description at 131, then "VeRsIoN#" at at followed by
    // each version number as a 4-byte int.
    ByteBuffer b = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
    b.put(magic.getBytes());
    b.position(131);
    b.put(description.getBytes());
    b.position(at);
    b.put("VeRsIoN#".getBytes());
    for (int v : version)
      b.putInt(v);
    return b.array();
  }

  @Test
  public void nlmHeadersGiveVersionAndDescription() throws Exception
  {
    String magic = "NetWare Loadable Module\u001a";
    new File(sys, "nlm").mkdirs();
    Files.write(new File(sys, "nlm/GOOD.NLM").toPath(), nlm(magic, 250, new int[] {5, 7, 3}, "Good Driver"));
    Files.write(new File(sys, "nlm/BIG.NLM").toPath(), nlm(magic, 200, new int[] {4, 11, 0}, "Big"));
    Files.write(new File(sys, "nlm/TEXT.NLM").toPath(), nlm("plain text", 250, new int[] {1, 2, 3}, "Text"));
    // Cut to 340 bytes, the marker at 330 is left with only two bytes of the first number, so no
    // version is found.
    Files.write(new File(sys, "nlm/NOVER.NLM").toPath(), Arrays.copyOf(nlm(magic, 330, new int[] {1, 2, 3}, "Cut"), 340));
    Files.write(new File(root, "dos/nwserver/DOSDRV.NLM").toPath(), nlm(magic, 200, new int[] {2, 1, 9}, "Dos Driver"));
    StringBuilder script = new StringBuilder("GETPATH D,0,SYS:\\nlm\n");
    for (String n : new String[] {"GOOD", "BIG", "TEXT", "NOVER", "MISSING"})
      script.append("FILEVERSION D,").append(n).append(".NLM,0,0,MA,MI,BU,DE,ST\nCONSOLE ").append(n)
            .append(" %{MA}|%{MI}|%{BU}|%{DE}|%{ST}\n");
    script.append("FILEVERSION NWBOOT,DOSDRV.NLM,0,0,MA,MI,BU,DE,ST\nCONSOLE DOS %{MA}|%{MI}|%{BU}|%{DE}|%{ST}\n");
    List<String> logged = consoleDuring(() -> parse(script.toString()));
    // A good header gives status 0, minor printed with two digits (07) and build 0 empty; a wrong
    // magic, a cut header or a missing file gives status 1 with all fields empty.
    assertEquals(Arrays.asList("GOOD 5|07|3|Good Driver|0", "BIG 4|11||Big|0", "TEXT ||||1", "NOVER ||||1",
                               "MISSING ||||1", "DOS 2|01|9|Dos Driver|0"), logged);
  }

  @Test
  public void includedScriptsAndMessageFilesRunInPlace() throws Exception
  {
    // The file is INC.ILS while the script asks for inc.ils, and the include still runs, so names
    // are matched without case.
    Files.write(new File(cd, "INC.ILS").toPath(), "VALUESET FROMINC,yes\nCONSOLE in include\n@ENDINCLUDEFILE\n".getBytes());
    // Only GREET is read back, and its quotes are gone; the line without = does not stop the
    // parse.
    Files.write(new File(cd, "nls/4/MSGS.TXT").toPath(), "; messages\nNO EQUALS\nNOQUOTES=plain\nGREET=\"hello there\"\n".getBytes());
    int[][] rc = {null};
    List<String> logged = consoleDuring(() -> rc[0] = parse("CONSOLE before\n@INCLUDEFILE\nFILE: inc.ils\n"
      + "CONSOLE after %{FROMINC}\n@INCLUDEFILE\nRFILE: remote.ils\nCONSOLE after rfile\n@MESSAGEFILE\nFILE: msgs.txt\n"
      + "@ENDMESSAGEFILE\nCONSOLE %{GREET}\n@INCLUDEFILE\nFILE: missing.ils\nCONSOLE not run\n"));
    assertEquals(Arrays.asList("before", "in include", "after yes", "after rfile", "hello there"), logged);
    // The missing include shows one box and returns 1 before its CONSOLE runs.
    assertArrayEquals(new int[] {1, 1}, rc[0]);
  }

  @Test
  public void copiesKeepTheirConditionsWithTheFastCopyAsWithout() throws Exception
  {
    // Clears DoFastCopy, since evaluateSpeedCopy refuses the fast copy while a run's failed copy
    // has set it to "0".
    CpData.setData("DoFastCopy", null);
    for (int speed = 0; speed < 2; speed++)
    {
      File c = new File(sys, "c" + speed);
      new File(c, "keep").mkdirs();
      new File(c, "old/sub").mkdirs();
      Files.write(new File(c, "a.txt").toPath(), "newer".getBytes());
      // a.txt is dated a day ahead and b.txt at 0, so a copy that keeps newer files leaves a.txt
      // and replaces b.txt.
      new File(c, "a.txt").setLastModified(System.currentTimeMillis() + 86400000L);
      Files.write(new File(c, "b.txt").toPath(), "older".getBytes());
      new File(c, "b.txt").setLastModified(0);
      Files.write(new File(c, "keep/a.txt").toPath(), "kept".getBytes());
      Files.write(new File(c, "old/sub/y.txt").toPath(), "y".getBytes());
      PrintStream out = System.out;
      ByteArrayOutputStream said = new ByteArrayOutputStream();
      // The speed copy messages go to System.out, which is captured here and restored in finally
      // even if the parse throws.
      System.setOut(new PrintStream(said, true));
      int[] rc;
      try
      {
        // The copies test keeping a newer file, keeping an existing one (keep/a.txt), a missing
        // source allowed, a whole folder, then erasing old with its subfolder.
        rc = parse("COPYFILE 0,0,1,1,0,NWSRC,data\\*.txt,0,0,SYS,c" + speed + ",0,0,2\n"
                   + "COPYFILE 0,0,1,1,0,NWSRC,data\\a.txt,0,0,SYS,c" + speed + "\\keep,0,0,1\n"
                   + "COPYFILE 0,0,0,1,0,NWSRC,data\\none.txt,0,0,SYS,c" + speed + ",0,0\n"
                   + "COPYFILE 0,1,1,1,0,NWSRC,data,0,0,SYS,c" + speed + "\\folder,0,0\nERASEFILE 1,SYS,c" + speed + "\\old\n",
                   speed == 1);
      }
      finally
      {
        System.setOut(out);
      }
      assertArrayEquals(new int[] {0, 0}, rc);
      // Only the fast run reports that the speed copy condition was met, and neither run falls
      // back.
      assertEquals(speed == 1, said.toString().contains("The speedcopy condition has been met"));
      assertFalse(said.toString().contains("falling through"));
      assertEquals("newer", new String(Files.readAllBytes(new File(c, "a.txt").toPath())));
      assertEquals("b.txt", new String(Files.readAllBytes(new File(c, "b.txt").toPath())));
      assertEquals("kept", new String(Files.readAllBytes(new File(c, "keep/a.txt").toPath())));
      assertEquals(Arrays.asList("a.txt", "b.txt", "c.bmp"), Arrays.asList(new File(c, "folder").list()).stream().sorted().toList());
      assertFalse(new File(c, "old").exists());
    }
  }
}
