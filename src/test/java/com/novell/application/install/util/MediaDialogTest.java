/*
 * Shows MediaDialog on a second thread, because its constructor returns only once the dialog
 * closes, and drives it from the test thread. dialog() finds a newly shown dialog by leaving out
 * the windows known before, so every step adds the last found dialog to that list. The test checks
 * that OK with a missing folder shows a message, stores nothing and keeps the dialog up, that OK
 * with an existing folder stores SrcPath and closes it, and that closing by the title bar asks to
 * quit.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class MediaDialogTest
{
  /** The first showing dialog that is not one of the given ones, waiting for it up to ten seconds. */
  private static JDialog dialog(List<Window> not) throws InterruptedException
  {
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && !not.contains(w) && w.isShowing())
          return (JDialog) w;
    throw new AssertionError("no dialog showed");
  }

  /**
   * Returns the first button in depth-first order, or null when there is none; the message boxes
   * used here put the wanted button first.
   */
  private static AbstractButton button(Container c)
  {
    for (Component child : c.getComponents())
    {
      if (child instanceof AbstractButton)
        return (AbstractButton) child;
      if (child instanceof Container && button((Container) child) != null)
        return button((Container) child);
    }
    return null;
  }

  private static void click(final AbstractButton b) throws Exception
  {
    // Clicks on the event thread and waits until the click has run.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { b.doClick(); } });
  }

  @Test
  public void okStoresAnExistingFolderAsSrcPathAndKeepsAskingForAMissingOne() throws Exception
  {
    final File dir = Files.createTempDirectory("media").toFile();
    final FileLocation location = new FileLocation(new File(dir, "missing").getPath());
    // Removed first, so the null below shows that the missing folder stored nothing.
    CpData.delete("SrcPath");
    List<Window> before = new ArrayList<Window>(Arrays.asList(Window.getWindows()));
    Thread shown = new Thread(new Runnable() { public void run() { new MediaDialog("Media", new JFrame(), location); } });
    shown.start();
    MediaDialog md = (MediaDialog) dialog(before);
    // The dialog starts with the location's path in its edit field.
    assertEquals(new File(dir, "missing").getPath(), md.pathEdit.getText());

    click(md.okayButton);
    before.add(md);
    // OK on a missing folder opens a second dialog instead of closing the first.
    JDialog notFound = dialog(before);
    assertNull(CpData.getData("SrcPath"));
    click(button(notFound.getContentPane()));
    // The short join only gives the dialog time to close if it were going to; it must still be
    // showing.
    shown.join(500);
    assertTrue(md.isShowing());

    md.pathEdit.setText(dir.getPath());
    click(md.okayButton);
    // The thread ends when the constructor returns after the dialog closes.
    shown.join(10000);
    assertFalse(shown.isAlive());
    assertEquals(dir.getPath(), CpData.getData("SrcPath"));
    assertFalse(md.getCancel());

    // the title bar's close asks to quit, as Cancel does; Yes cancels the dialog
    before = new ArrayList<Window>(Arrays.asList(Window.getWindows()));
    shown = new Thread(new Runnable() { public void run() { new MediaDialog("Media", new JFrame(), location); } });
    shown.start();
    MediaDialog closed = (MediaDialog) dialog(before);
    // invokeLater returns at once, leaving the test thread free to find and answer the quit
    // question that the close opens.
    SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
    before.add(closed);
    JDialog quit = dialog(before);
    assertEquals("Yes", button(quit.getContentPane()).getText());
    click(button(quit.getContentPane()));
    shown.join(10000);
    assertTrue(closed.getCancel());
  }
}
