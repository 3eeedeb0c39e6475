package com.novell.application.install.util;

/**
 * Asks the user for the login a location needs; a FileLocation keeps it for its server and tree
 * paths.
 */
public interface AuthenticationPrompter
{
  /** Logs in to the domain (tree or server) of the location; false when that did not succeed. */
  boolean prompt(FileLocation location);
}
