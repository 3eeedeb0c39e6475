/*
 * Checks CopyEngine. It copies between FileLocations with a given date and attribute bits, counts
 * the bytes copied, and has a stream form that unpacks into subfolders. The tests also check the
 * return codes and states it reports when a copy fails or a source is missing.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.Date;
import org.junit.Test;

public class CopyEngineTest
{
  @Test
  public void copiesWithDateAndAttributesAndCountsTheBytes() throws Exception
  {
    File root = Files.createTempDirectory("ce").toFile();
    Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
    FileLocation src = new FileLocation(root.getPath());
    FileLocation dest = new FileLocation(new File(root, "dest").getPath());
    CopyEngine ce = new CopyEngine();
    Date date = new Date(1000000000000L);
    // Size 5 matches "hello" and the copy returns 0; an empty BitSet leaves every attribute bit
    // cleared on the copy.
    assertEquals(0, ce.copy(src, dest, "a.txt", "b.txt", 5, null, date, new BitSet(), null));
    assertEquals("hello", new String(Files.readAllBytes(new File(root, "dest/b.txt").toPath())));
    // The copy's modification time is taken from date, not from the source.
    assertEquals(date.getTime(), new File(root, "dest/b.txt").lastModified());
    assertFalse(dest.getStreamAttributes("b.txt").get(4)); // bit 4, the right to write, taken away
    // The count is 5, the bytes of "hello".
    assertEquals(5, ce.getCopyCount());

    // The stream form makes the entry's folder below the destination and keeps a file that is there
    // when it may not overwrite.
    assertEquals(0, ce.copy(src, dest, new ByteArrayInputStream("zip".getBytes()), "x/y",
                            "c.txt", -1, null, null, null, false, null, 1, false));
    assertEquals(new File(root, "dest/x/y/c.txt").getPath(), ce.getDestinationFile());
    // Copying into the x/y subpath leaves the location's own path unchanged.
    assertEquals(new File(root, "dest").getPath(), dest.getPath());
    // The extra final false keeps the file already there, so "zip" survives, as the next assertion
    // checks.
    assertEquals(0, ce.copy(src, dest, new ByteArrayInputStream("other".getBytes()), "x/y", "c.txt", -1, null,
                            null, null, false, null, 1, false, false));
    assertEquals("zip", new String(Files.readAllBytes(new File(root, "dest/x/y/c.txt").toPath())));
    assertEquals(8, ce.getDataCnt());
  }

  @Test
  public void reportsTheStateOfAFailedCopy() throws Exception
  {
    File root = Files.createTempDirectory("ce").toFile();
    Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
    new File(root, "dir").mkdir();
    FileLocation loc = new FileLocation(root.getPath());
    CopyEngine ce = new CopyEngine();
    // A folder with the destination name makes the copy return 4 with state 3, and
    // getDestinationFile names that folder.
    assertEquals(4, ce.copy(loc, loc, "a.txt", "dir", 5, null, null, null, null)); // a folder is in the way
    assertEquals(3, ce.getState());
    assertEquals(new File(root, "dir").getPath(), ce.getDestinationFile());
    // A size of 6 for a 5-byte file also returns 4, this time with state 4.
    assertEquals(4, ce.copy(loc, loc, "a.txt", "b.txt", 6, null, null, null, null)); // shorter than said
    assertEquals(4, ce.getState());
    // In the three-argument form, a missing source returns 4 and sets state 4.
    assertEquals(4, ce.copy("none.txt", root.getPath(), root.getPath() + "/dir"));
    assertEquals(4, ce.getState());
    ce.setSkipMissingFiles(true);
    // With setSkipMissingFiles(true), the same missing source returns 3 instead.
    assertEquals(3, ce.copy("none.txt", root.getPath(), root.getPath() + "/dir"));
    assertEquals(0, ce.copy("a.txt", root.getPath(), root.getPath() + "/dir"));
    // The three-argument copy keeps the source's modification time.
    assertEquals(new File(root, "a.txt").lastModified(), new File(root, "dir/a.txt").lastModified());
  }
}
