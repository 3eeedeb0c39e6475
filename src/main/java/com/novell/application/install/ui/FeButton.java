package com.novell.application.install.ui;

import javax.swing.JButton;

/**
 * The installer's push button; its label is also its action command.
 */
public class FeButton extends JButton
{
  public FeButton(String label)
  {
    // JButton uses the label as the action command while none is set.
    super(label);
  }
}
