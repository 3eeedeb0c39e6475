package com.novell.application.install.images;

import java.awt.Image;
import java.net.URL;
import javax.swing.ImageIcon;

/**
 * The installer's images, loaded by name from this package's folder on the class path.
 */
public class ZipImage
{
  /** The named image, fully loaded, or null when there is none. */
  public Image getImage(String name)
  {
    // Class.getResource looks for a name without a leading slash in this package's folder.
    URL url = ZipImage.class.getResource(name);
    return url == null ? null : new ImageIcon(url).getImage();
  }
}
