/*
 * Shows text in a read-only, transparent text area, wrapped at word ends, that fills the
 * component; text and font pass to it.
 */
package com.novell.application.install.ui;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * A label whose text wraps over several lines.
 */
public class MultiLineLabel extends JComponent
{
  private JTextArea area;

  public MultiLineLabel(String text)
  {
    this(text, 0, 0);
  }

  public MultiLineLabel(String text, int rows, int columns)
  {
    area = new JTextArea(text, rows, columns);
    area.setEditable(false);
    area.setOpaque(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    setLayout(new BorderLayout());
    add(area, BorderLayout.CENTER);
  }

  public void setText(String text)
  {
    area.setText(text);
  }

  public void setFont(java.awt.Font font)
  {
    super.setFont(font);
    // Calls made before the constructor body assigns area set only this component's font.
    if (area != null)
      area.setFont(font);
  }
}
