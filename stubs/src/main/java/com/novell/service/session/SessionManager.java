/*
 * Stand-in: not the vendor's code. Stands in for the client library's session manager, the root
 * of all sessions.
 */
package com.novell.service.session;

public interface SessionManager extends Session
{
  Session getSessionTop(String domain) throws SessionException;

  Session getSessionTop(String domain, SessionEnv env) throws SessionException;
}
