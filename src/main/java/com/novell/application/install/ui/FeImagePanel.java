/*
 * Paints one image at the top-left corner and asks for exactly the image's size as its preferred
 * size.
 */
package com.novell.application.install.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import javax.swing.JComponent;

/**
 * Shows an image at its own size.
 */
public class FeImagePanel extends JComponent
{
  private Image image;

  public FeImagePanel(Image image)
  {
    this.image = image;
  }

  public Dimension getPreferredSize()
  {
    // Sizes not yet known read -1; max turns them into 0.
    return new Dimension(Math.max(image.getWidth(this), 0), Math.max(image.getHeight(this), 0));
  }

  protected void paintComponent(Graphics g)
  {
    g.drawImage(image, 0, 0, this);
  }
}
