package com.novell.application.install.util;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Work that takes a while: display shows a window with a message while action runs on a thread of
 * its own, and returns when the action ends, throwing what the action threw.
 */
public abstract class PleaseWaitAction
{
  private JFrame window;
  private Exception failure;

  /** The work; display runs it on another thread. */
  public abstract void action() throws Exception;

  /** Runs action with message shown (in the log only when there is no screen or the run is silent). */
  public void display(String message) throws Exception
  {
    Util.mlog(getClass().getName() + ": " + message);
    boolean show = !GraphicsEnvironment.isHeadless() && !new ToolKit().isSilentInstall();
    // invokeAndWait makes sure the window is showing before the work starts. display must not be
    // called on the event thread, where invokeAndWait throws.
    if (show)
      SwingUtilities.invokeAndWait(() -> open(message));
    Thread worker = new Thread(getClass().getName())
    {
      public void run()
      {
        try
        {
          action();
        }
        catch (Exception e)
        {
          failure = e;
        }
      }
    };
    worker.start();
    // display blocks until the work ends. join also makes the worker's failure visible here.
    worker.join();
    // The window is disposed before the failure is thrown, so a failed action does not leave it
    // open.
    if (show)
      SwingUtilities.invokeAndWait(() -> window.dispose());
    if (failure != null)
      throw failure;
  }

  private void open(String message)
  {
    window = new JFrame(new ToolKit().getMsgFile().getMessage("PleaseWaitAction.title"));
    JPanel pane = new JPanel(new BorderLayout());
    pane.setBorder(new EmptyBorder(15, 15, 15, 15));
    JLabel label = new JLabel(message);
    label.setFont(new ToolKit().getFont());
    pane.add(label, BorderLayout.CENTER);
    window.setContentPane(pane);
    // The user cannot close the window while the work runs.
    window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    window.pack();
    window.setLocationRelativeTo(null);
    window.setVisible(true);
  }
}
