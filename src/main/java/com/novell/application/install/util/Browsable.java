package com.novell.application.install.util;

/**
 * A location the user can be asked for and can browse to: MediaDialog and Browser read and set its path.
 */
public interface Browsable
{
  String getPath();

  /**
   * Browser sets a folder of this machine here, even for a location on a server.
   */
  void setPath(String path);

  /** The server the location is on, or null for a local location. */
  String getServer();

  /** The name of the volume that holds the media, or null when the location names none. */
  String getMediaVolumeName();

  /** The words that name the media in the dialog that asks for it. */
  String getMediaDescription();

  /** Makes sure the location's login holds (a local location needs none). */
  boolean validateAuthentication(boolean silentMode) throws InstallException;

  /** True when the media is there: the location's folder can be reached. */
  boolean checkMedia() throws InstallException;
}
