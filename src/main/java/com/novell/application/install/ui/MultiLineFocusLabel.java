package com.novell.application.install.ui;

/**
 * A multi-line label that takes the keyboard focus, so its text can be reached and selected;
 * the text is set after construction.
 */
public class MultiLineFocusLabel extends MultiLineLabel
{
  public MultiLineFocusLabel()
  {
    // Starts empty; callers set the text with setText.
    super("");
  }
}
