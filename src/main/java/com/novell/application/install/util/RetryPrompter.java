package com.novell.application.install.util;

/**
 * Asks the user what to do after a failed copy: retry it, skip it or cancel the install.
 */
public class RetryPrompter
{
  public static final int CANCEL = 1;
  public static final int RETRY = 2;
  public static final int SKIP = 3;

  /** Shows msg with Retry, Skip and Cancel buttons; closing the box cancels. A silent run logs msg and cancels. */
  public int prompt(String msg)
  {
    if (new ToolKit().isSilentInstall())
    {
      // A silent run has no one to answer, so the message is logged and the copy is cancelled.
      new ToolKit().getLogFile().writeLogFile(this, InstallLog.LOG_FILE, 4, msg);
      return CANCEL;
    }
    PropertiesMsgFile mf = new ToolKit().getMsgFile();
    MessageBox box = new MessageBox(null, mf.getMessage("RetryPrompter.Title"), msg,
                                    MessageBox.BUTTONS_USER3, MessageBox.ICON_ERROR, false);
    box.setButtonLabel(MessageBox.BUTTONS_USER1, mf.getMessage("FeButton.Retry"));
    box.setButtonLabel(MessageBox.BUTTONS_USER2, mf.getMessage("FeButton.Skip"));
    box.setButtonLabel(MessageBox.BUTTONS_USER3, mf.getMessage("FeButton.Cancel"));
    // The answer is read before dispose frees the box. Any button other than Retry or Skip
    // cancels.
    int button = box.display();
    box.dispose();
    if (button == MessageBox.USER1_BUTTON)
      return RETRY;
    return button == MessageBox.USER2_BUTTON ? SKIP : CANCEL;
  }
}
