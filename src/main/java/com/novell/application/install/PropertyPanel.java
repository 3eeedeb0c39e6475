package com.novell.application.install;

import javax.swing.JPanel;

/**
 * A screen of the installer's wizard: its title, help file and name. The wizard
 * (PropertyPanelManager) registers a screen only when its okToRegisterPanel is true, and tells
 * it when it comes on top and when the user leaves it with Next or Back.
 *
 * @see PropertyPanelManager
 */
public abstract class PropertyPanel extends JPanel
{
  /** The wizard that shows this screen; set when the screen is registered. */
  protected PropertyPanelManager ppm;
  private String title;
  private String helpFile;

  /**
   * The name goes to the component's setName and is separate from the title; the title and help
   * file are kept as given, null included.
   */
  public PropertyPanel(String title, String helpFile, String name)
  {
    this.title = title;
    this.helpFile = helpFile;
    setName(name);
  }

  /**
   * Changing the title of the screen on top does not retitle the window, since the wizard reads
   * the title only when it shows a screen.
   */
  public void setTitle(String title)
  {
    this.title = title;
  }

  /** The title, shown in the wizard's window while the screen is on top. */
  public String getTitle()
  {
    return title;
  }

  public void setHelpFile(String helpFile)
  {
    this.helpFile = helpFile;
  }

  /**
   * Checks to see if the panel should be registered.
   *
   * @return <code>true</code> when the wizard is to show the screen.
   */
  public abstract boolean okToRegisterPanel();

  /**
   * Called when the screen comes on top.
   *
   * @param forward <code>true</code> when the user came with Next, <code>false</code> with Back.
   */
  public abstract void onTop(boolean forward);

  /**
   * Called when the user leaves the screen with Next.
   *
   * @return <code>true</code> to go on, <code>false</code> to stay on the screen.
   */
  public abstract boolean onNext();

  /**
   * Called when the user leaves the screen with Back.
   *
   * @return <code>true</code> to go back, <code>false</code> to stay on the screen.
   */
  public abstract boolean onBack();
}
