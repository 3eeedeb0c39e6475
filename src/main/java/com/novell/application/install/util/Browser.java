package com.novell.application.install.util;

import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Lets the user browse this machine's folders for a Browsable and sets its path to the folder chosen.
 */
public class Browser
{
  private Browsable browsable;
  private JFrame frame;
  private String prompt;

  public Browser(Browsable browsable, JFrame frame, String prompt)
  {
    this.browsable = browsable;
    this.frame = frame;
    this.prompt = prompt;
  }

  /** Shows the folder chooser, starting at the Browsable's path; leaves the path as it was on cancel. */
  public void browse()
  {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle(prompt);
    String path = browsable.getPath();
    // Only an existing local folder is preselected. For a server path the chooser starts at its
    // own default folder, since a local file chooser cannot browse the server's path.
    if (path != null && browsable.getServer() == null && new File(path).isDirectory())
      chooser.setSelectedFile(new File(path).getAbsoluteFile());
    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null)
      browsable.setPath(chooser.getSelectedFile().getPath());
  }
}
