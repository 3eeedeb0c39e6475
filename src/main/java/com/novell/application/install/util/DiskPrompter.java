package com.novell.application.install.util;

import com.novell.application.install.Driver;

/**
 * Asks the user for missing media: a MediaDialog on the location, which sets the location's path to
 * the folder the user gives.
 */
public class DiskPrompter
{
  /** False when the user cancels the dialog. */
  public boolean prompt(Browsable media)
  {
    String title = ToolKit.getDefaultToolKit().getMsgFile().getMessage("MediaDialog.title");
    // The dialog's getCancel is inverted, so true means the user gave media to look for again.
    return !new MediaDialog(title, Driver.getInstance().getDriverUI(), media).getCancel();
  }
}
