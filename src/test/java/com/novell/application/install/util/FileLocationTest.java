/*
 * Checks FileLocation on local folders. validate creates missing folders only when asked, and the
 * location can list, read, rename, unlink and delete the files below it.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;

public class FileLocationTest
{
  @Test
  public void validateMakesMissingFoldersOnlyWhenAsked() throws Exception
  {
    File dir = new File(Files.createTempDirectory("fl").toFile(), "a/b");
    FileLocation loc = new FileLocation("file://" + dir.getPath());
    assertFalse(loc.validate(true, false)); // no DiskPrompter to ask for the media
    assertFalse(dir.exists());
    // With the second flag set, validate creates the missing a/b folders and returns true.
    assertTrue(loc.validate(false, true));
    assertTrue(dir.isDirectory());
    // getImplPath gives the absolute path, and a local location has no server name.
    assertEquals(dir.getAbsolutePath(), loc.getImplPath());
    assertNull(loc.getServerName());
  }

  @Test
  public void listsFindsAndDeletesFiles() throws Exception
  {
    File dir = Files.createTempDirectory("fl").toFile();
    FileLocation loc = new FileLocation(dir.getPath());
    for (String name : new String[] {"b.txt", "a.txt"})
    {
      // getOutputStream creates each file inside the location.
      OutputStream out = loc.getOutputStream(name);
      out.write(1);
      out.close();
    }
    new File(dir, "sub").mkdir();
    // Names come back sorted, folders included, even though b.txt was written first.
    assertEquals(java.util.Arrays.asList("a.txt", "b.txt", "sub"), Collections.list(loc.list()));
    assertTrue(loc.isContainer("sub") && !loc.isContainer("a.txt"));
    // A missing file gives null rather than an exception.
    assertNull(loc.getInputStream("none.txt"));
    loc.rename("b.txt", "c.txt");
    assertTrue(loc.fileExists("c.txt") && !loc.fileExists("b.txt"));
    loc.unlink("a.txt");
    assertFalse(loc.fileExists("a.txt"));
    try
    {
      // unlink refuses a folder with InstallException and leaves it in place.
      loc.unlink("sub");
      fail("a folder was unlinked");
    }
    catch (InstallException e)
    {
      assertTrue(loc.fileExists("sub"));
    }
    loc.delete("sub");
    loc.delete("c.txt");
    // An empty name deletes the location's own folder, which is empty by now.
    loc.delete("");
    assertFalse(dir.exists());
    try
    {
      // Once the folder is gone, list throws InstallException.
      loc.list();
      fail("a missing folder was listed");
    }
    catch (InstallException e)
    {
    }
  }
}
