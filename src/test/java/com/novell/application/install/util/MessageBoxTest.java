/*
 * Checks MessageBox button labels and return codes, input filtering, size and disposal, and
 * RetryPrompter's answers. Every check goes through press(): it calls a box's display on a helper
 * thread, waits until that thread blocks and a window with buttons shows, types text into its
 * fields as key events, then clicks a labelled button or sends a window-closing event and returns
 * the code display gave back. labels() and all() walk a window's components depth first.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class MessageBoxTest
{
  @Test
  public void enterBoxReturnsEnterAndKeepsOnlyAllowedInput() throws Exception
  {
    final MessageBox mb = new MessageBox(null, "Name", "Volume number?", MessageBox.BUTTONS_ENTERCANCEL, MessageBox.ICON_QUESTION, true);
    // Digits plus the extra character '-' are allowed, at most four of them.
    mb.setValidInput(MessageBox.NUMERIC, "-", 4);
    // From 1a2-b345 the letters are dropped, leaving 12-345, and the limit of four cuts it to
    // 12-3.
    assertEquals(MessageBox.ENTER_BUTTON, press(() -> mb.display(), "Enter", "1a2-b345"));
    assertEquals("12-3", mb.getInputText());
    // The frame is never smaller than the WIDTH by HEIGHT minimum.
    assertTrue(mb.getFrame().getWidth() >= MessageBox.WIDTH && mb.getFrame().getHeight() >= MessageBox.HEIGHT);
    mb.dispose();
  }

  @Test
  public void buttonSetsShowTheirLabelsAndReturnTheirCodes() throws Exception
  {
    // Each row holds a button set, its labels in order, the label to press (null closes the window
    // instead) and the expected code: Cancel 2, No 4, Retry 6, the third user button 9, and
    // closing a two-button user box 0.
    Object[][] sets = {{MessageBox.BUTTONS_OKCANCEL, "OK,Cancel", "Cancel", 2}, {MessageBox.BUTTONS_YESNO, "Yes,No", "No", 4},
      {MessageBox.BUTTONS_YESNOCANCEL, "Yes,No,Cancel", "Cancel", 2}, {MessageBox.BUTTONS_RETRYCANCEL, "Retry,Cancel", "Retry", 6},
      {MessageBox.BUTTONS_USER3, "A,B,C", "C", 9}, {MessageBox.BUTTONS_USER2, "A,B", null, 0}};
    for (Object[] set : sets)
    {
      MessageBox mb = new MessageBox(null, "T", "M", (Integer) set[0], MessageBox.ICON_INFORMATION, false);
      for (int i = 0; (Integer) set[0] <= MessageBox.BUTTONS_USER3 && i < 3; i++)
        mb.setButtonLabel(i, "ABC".substring(i, i + 1));
      assertEquals(set[1], String.join(",", labels(mb.getFrame())));
      assertEquals(set[1].toString(), set[3], press(() -> mb.display(), (String) set[2], null));
      mb.dispose();
    }
  }

  @Test
  public void inputTypesAllowTheirCharacters() throws Exception
  {
    int[] types = {MessageBox.ALPHA, MessageBox.NUMERIC, MessageBox.ALPHA_NUMERIC, MessageBox.CUSTOM_ONLY};
    // With _ as the extra character and input a-Z7 _, the dash and space are always dropped: ALPHA
    // keeps aZ_, NUMERIC 7_, ALPHA_NUMERIC aZ7_ and CUSTOM_ONLY only _; the limit 0 cuts nothing,
    // as these results show.
    String[] kept = {"aZ_", "7_", "aZ7_", "_"};
    for (int i = 0; i < types.length; i++)
    {
      MessageBox mb = new MessageBox(new javax.swing.JFrame(), "T", "M", MessageBox.BUTTONS_OKCANCEL, 0, true);
      mb.setValidInput(types[i], "_", 0);
      assertEquals(MessageBox.CANCEL_BUTTON, press(() -> mb.display(), "Cancel", "a-Z7 _"));
      assertEquals(kept[i], mb.getInputText());
      mb.dispose();
    }
  }

  @Test(timeout = 30000)
  public void aBoxWithoutAFrameAnswersOnTheEventThread() throws Exception
  {
    MessageBox mb = new MessageBox(null, "T", "M", MessageBox.BUTTONS_OKCANCEL, 0, false);
    int[] answer = {-1};
    // The helper thread runs display inside invokeAndWait, so the box is shown from the event
    // thread; the callable's 0 is ignored and the real answer is kept in the array.
    press(() -> { SwingUtilities.invokeAndWait(() -> answer[0] = mb.display()); return 0; }, "OK", null);
    assertEquals(MessageBox.OK_BUTTON, answer[0]);
    mb.dispose();
  }

  @Test
  public void secondDisposeDoesNothing() throws Exception
  {
    MessageBox mb = new MessageBox(null, "T", "M", MessageBox.BUTTONS_YESNO, 0, false);
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The second dispose reports to the error stream, so that stream is captured and restored
    // afterwards.
    System.setErr(new PrintStream(out, true));
    try
    {
      mb.dispose();
      mb.dispose();
    }
    finally
    {
      System.setErr(err);
    }
    // An empty task waits for what is already queued on the event thread, so any disposal queued
    // there has run before the check.
    SwingUtilities.invokeAndWait(() -> {});
    assertFalse(mb.getFrame().isDisplayable());
    assertTrue(out.toString().contains("Duplicate Dispose"));
  }

  @Test
  public void retryPrompterAnswers() throws Exception
  {
    RetryPrompter rp = new RetryPrompter();
    assertEquals(RetryPrompter.RETRY, press(() -> rp.prompt("copy failed"), "Retry", null));
    assertEquals(RetryPrompter.SKIP, press(() -> rp.prompt("copy failed"), "Skip", null));
    assertEquals(RetryPrompter.CANCEL, press(() -> rp.prompt("copy failed"), "Cancel", null));
  }

  /** Runs shows on a thread until its box is up, types text into its field, presses label (null: closes) and returns its answer. */
  static int press(Callable<Integer> shows, String label, String text) throws Exception
  {
    // A one-element array lets the helper thread's lambda hand back the code.
    final int[] answer = {-1};
    Thread t = new Thread(() -> { try { answer[0] = shows.call(); } catch (Exception e) { throw new RuntimeException(e); } });
    t.start();
    Window w = null;
    // Up to 500 polls 20 ms apart, about ten seconds, ending once a showing window with buttons is
    // found and the helper thread is WAITING, that is blocked in the box; the last such window
    // found wins.
    for (int i = 0; i < 500 && (w == null || t.getState() != Thread.State.WAITING); i++, Thread.sleep(20))
      for (Window each : Window.getWindows())
        if (each.isShowing() && !labels(each).isEmpty())
          w = each;
    final Window box = w;
    if (text != null)
      type(box, text);
    SwingUtilities.invokeAndWait(() -> {
      if (label == null)
        box.dispatchEvent(new WindowEvent(box, WindowEvent.WINDOW_CLOSING));
      else
        for (Component c : all(box, new ArrayList<Component>()))
          if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText()))
            ((AbstractButton) c).doClick(0);
    });
    // If display has not returned within five seconds the answer stays -1.
    t.join(5000);
    return answer[0];
  }

  static void type(Window w, String text) throws Exception
  {
    for (Component c : all(w, new ArrayList<Component>()))
      if (c instanceof JTextField)
        for (char ch : text.toCharArray())
          SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch)));
  }

  static List<String> labels(Window w)
  {
    List<String> labels = new ArrayList<String>();
    for (Component c : all(w, new ArrayList<Component>()))
      if (c instanceof AbstractButton)
        labels.add(((AbstractButton) c).getText());
    return labels;
  }

  /**
   * Returns the list it filled so calls can be used inline.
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
}
