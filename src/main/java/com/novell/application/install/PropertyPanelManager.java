package com.novell.application.install;

import com.novell.application.install.ui.FeButton;
import com.novell.application.install.util.MessageBox;
import com.novell.application.install.util.PropertiesMsgFile;
import com.novell.application.install.util.ToolKit;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The installer's wizard: the screens registered with it, shown one at a time in the installer's
 * window above Back, Next and Cancel buttons. Next on the last screen ends the wizard to go on;
 * Cancel, once the quit box confirms it, ends it to stop.
 *
 * @see PropertyPanel
 */
public class PropertyPanelManager implements ActionListener
{
  private JFrame frame;
  private Vector panels = new Vector();
  private int current;
  private JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private FeButton backButton;
  private FeButton nextButton;
  private FeButton cancelButton;
  private PropertiesMsgFile mf = new ToolKit().getMsgFile();
  private boolean ended;
  private boolean goOn;

  /** A wizard that shows its screens in the given window. */
  public PropertyPanelManager(JFrame frame)
  {
    this.frame = frame;
    backButton = new FeButton(mf.getMessage("FeButton.Back"));
    nextButton = new FeButton(mf.getMessage("FeButton.Next"));
    cancelButton = new FeButton(mf.getMessage("FeButton.Cancel"));
    FeButton[] all = {backButton, nextButton, cancelButton};
    for (int i = 0; i < all.length; i++)
    {
      all[i].setFont(new ToolKit().getFont());
      all[i].addActionListener(this);
      buttons.add(all[i]);
    }
  }

  /** Registers the screen when its okToRegisterPanel is true; returns whether it did. */
  public boolean registerPanel(PropertyPanel panel)
  {
    if (!panel.okToRegisterPanel())
      return false;
    // Set before the screen is listed, so the screen can reach the wizard (for example
    // setNextLabel) from onTop.
    panel.ppm = this;
    panels.addElement(panel);
    return true;
  }

  /** The label of the Next button, while the screen on top asks for another. */
  public void setNextLabel(String label)
  {
    nextButton.setText(label);
  }

  /**
   * Shows the screens from the first and waits until the user ends the wizard; with no screen it
   * ends at once.
   *
   * @return <code>true</code> when Next left the last screen, <code>false</code> when cancelled.
   */
  public synchronized boolean display()
  {
    // With no screens there is nothing to wait for, so the wizard goes on at once and leaves the
    // frame as it was.
    if (panels.isEmpty())
      return true;
    // Cleared so a wizard that has already ended can be displayed again.
    ended = false;
    WindowAdapter closing = new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        cancel();
      }
    };
    // The window's close box goes through cancel, so closing asks first instead of closing the
    // frame.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(closing);
    frame.setSize(560, 420);
    frame.setLocationRelativeTo(null);
    showPanel(0, true);
    frame.setVisible(true);
    try
    {
      // The loop guards against waking before end has run. The buttons and the close box call end
      // on the event thread, so display must be called from another thread, or it never returns.
      while (!ended)
        wait();
    }
    catch (InterruptedException e)
    {
      // An interrupt counts as a cancel.
      goOn = false;
    }
    frame.removeWindowListener(closing);
    // The screens are taken off the frame before it is disposed, so none stays in it.
    frame.getContentPane().removeAll();
    frame.dispose();
    return goOn;
  }

  public void actionPerformed(ActionEvent event)
  {
    PropertyPanel panel = (PropertyPanel) panels.elementAt(current);
    if (event.getSource() == nextButton && panel.onNext())
    {
      // Next on the last screen ends the wizard with goOn true instead of moving.
      if (current + 1 < panels.size())
        showPanel(current + 1, true);
      else
        end(true);
    }
    else if (event.getSource() == backButton && panel.onBack())
      showPanel(current - 1, false);
    else if (event.getSource() == cancelButton)
      cancel();
  }

  private void showPanel(int index, boolean forward)
  {
    current = index;
    PropertyPanel panel = (PropertyPanel) panels.elementAt(index);
    Container content = frame.getContentPane();
    content.removeAll();
    content.setLayout(new BorderLayout());
    content.add(panel, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    frame.setTitle(panel.getTitle());
    // Back is disabled on the first screen, so actionPerformed never asks for index -1.
    backButton.setEnabled(index > 0);
    // onTop runs after the screen is placed and titled and before validate, so the changes it
    // makes are laid out.
    panel.onTop(forward);
    content.validate();
    content.repaint();
  }

  /** Ends the wizard to stop when the quit box confirms it. */
  private void cancel()
  {
    MessageBox box = new MessageBox(frame, mf.getMessage("QuitBox.Title"), mf.getMessage("QuitBox.Text"),
                                    MessageBox.BUTTONS_YESNO, MessageBox.ICON_QUESTION);
    int response = box.display();
    box.dispose();
    if (response == MessageBox.YES_BUTTON)
      end(false);
  }

  private synchronized void end(boolean goOn)
  {
    // goOn is set before ended and under the same monitor display waits on, so display returns the
    // final value.
    this.goOn = goOn;
    ended = true;
    notifyAll();
  }
}
