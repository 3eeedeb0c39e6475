package com.novell.application.install;

import com.novell.application.install.ui.FeButton;
import com.novell.application.install.util.ToolKit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The install's status window: the current message, the progress of the bytes counted so far
 * against the total, and a Cancel button. Its status thread brings the counts to the window;
 * a dialog shown over it suspends that thread (safeSuspend) and resumes it when it goes.
 */
public class InstallStatus extends JFrame implements ActionListener, Runnable
{
  /** getCancelStatus() after the Cancel button was pressed. */
  public static final int CANCELLED = 2;
  private static final long REFRESH_MS = 250;

  private JLabel message = new JLabel(" ");
  private JProgressBar bar = new JProgressBar(0, 100);
  private long total;
  private long count;
  private String text = "";
  private int cancelStatus;
  private boolean suspended;
  private Thread statusThread;

  /** A status window for an install of total bytes; show it with setVisible(true). */
  public InstallStatus(String title, long total)
  {
    super(title);
    this.total = total;
    FeButton cancel = new FeButton(new ToolKit().getMsgFile().getMessage("FeButton.Cancel"));
    cancel.addActionListener(this);
    bar.setStringPainted(true);
    JPanel south = new JPanel();
    south.add(cancel);
    JPanel pane = new JPanel(new BorderLayout(5, 5));
    pane.setBorder(new EmptyBorder(10, 10, 5, 10));
    pane.add(message, BorderLayout.NORTH);
    pane.add(bar, BorderLayout.CENTER);
    pane.add(south, BorderLayout.SOUTH);
    setContentPane(pane);
    setSize(400, 140);
    statusThread = new Thread(this, getClass().getName());
    // Daemon, so a window that is never disposed does not keep the JVM running.
    statusThread.setDaemon(true);
    statusThread.start();
  }

  public synchronized void incrementStatus(long amount)
  {
    count += amount;
  }

  public synchronized void changeStatus(int increment, String msg)
  {
    count += increment;
    text = msg;
  }

  /** 0 while the install runs, CANCELLED once the user pressed Cancel. */
  public synchronized int getCancelStatus()
  {
    return cancelStatus;
  }

  public synchronized void resetCancelStatus()
  {
    cancelStatus = 0;
  }

  /** The thread that shows the counts, or null once the window is disposed. */
  public Thread getStatusThread()
  {
    return statusThread;
  }

  /**
   * Holds the status thread still until safeResume. A caller names its own thread t before the
   * call; the status thread is skipped when it bears that name, as it would then hold itself.
   */
  public synchronized void safeSuspend(Thread t)
  {
    // Threads are compared by name, not identity, so any thread with the status thread's name is
    // skipped too.
    if (statusThread != null && !statusThread.getName().equals(t.getName()))
      suspended = true;
  }

  public synchronized void safeResume(Thread t)
  {
    if (statusThread != null && !statusThread.getName().equals(t.getName()))
    {
      suspended = false;
      notifyAll();
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    synchronized (this)
    {
      // Only sets the flag; the install sees the cancel when it polls getCancelStatus.
      cancelStatus = CANCELLED;
    }
  }

  /** The status thread: brings the message and the share of the total to the window. */
  public void run()
  {
    while (true)
    {
      final String msg;
      final int percent;
      synchronized (this)
      {
        // dispose clears statusThread and notifies, so even a suspended status thread wakes and
        // ends.
        while (suspended && statusThread != null)
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
          }
        // Checked after every wait, so a disposed window gets no further update.
        if (statusThread == null)
          return;
        // Read under the lock so the message and percent shown belong to the same moment.
        msg = text;
        // Example: count 750 of total 1000 gives 75; a count beyond the total still shows 100, and
        // a total of 0 or less shows 0.
        percent = total <= 0 ? 0 : (int) Math.max(0, Math.min(100, count * 100 / total));
      }
      // Swing components are changed only on the event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // An empty message is shown as a space so the label keeps its height, as at
          // construction.
          message.setText(msg.length() == 0 ? " " : msg);
          bar.setValue(percent);
        }
      });
      try
      {
        // Sleeps outside the lock so incrementStatus and changeStatus callers are not held; an
        // interrupt only starts the next pass early.
        Thread.sleep(REFRESH_MS);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /** Closes the window and ends the status thread. */
  public void dispose()
  {
    synchronized (this)
    {
      statusThread = null;
      notifyAll();
    }
    super.dispose();
  }
}
