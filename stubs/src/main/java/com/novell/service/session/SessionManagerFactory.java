/*
 * Stand-in: not the vendor's code. Stands in for the client library's source of the session
 * manager.
 */
package com.novell.service.session;

import com.novell.service.standin.StandInSession;

public class SessionManagerFactory
{
  /** The process's session manager, offering the initial sessions of the factories env names. */
  public static SessionManager getSessionManager(SessionEnv env) throws SessionException
  {
    return StandInSession.manager(env);
  }
}
