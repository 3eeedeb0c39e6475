package com.novell.application.install.util;

import java.util.BitSet;

/**
 * Ends the login to the tree of an NDS location, so that the next validate of the location asks
 * for a login again.
 */
public class TerminateSessionAction extends PleaseWaitAction
{
  private NDSLocation location;

  public TerminateSessionAction(NDSLocation location)
  {
    this.location = location;
  }

  /** Logs out of the location's tree, showing message while it does. */
  public void performAction(String message) throws Exception
  {
    // display runs action on its own thread and rethrows whatever it throws.
    display(message);
  }

  public void action() throws Exception
  {
    String tree = location.getTree();
    // No logout is needed when the tree is not logged in. A failed logout throws before the state
    // is cleared.
    if (NSIAuthenticator.isAuthenticated(tree) && !NSIAuthenticator.logoutFromDomain(tree))
      throw new InstallException("Cannot log out of the tree " + tree);
    // The location starts over with no state bits set.
    location.reset(new BitSet());
  }
}
