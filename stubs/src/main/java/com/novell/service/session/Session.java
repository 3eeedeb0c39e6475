/*
 * Stand-in: not the vendor's code. Stands in for the client library's session: a connection to a
 * tree or server (or an initial session above them) with its attributes and sub-sessions.
 */
package com.novell.service.session;

public interface Session
{
  void close() throws SessionException;

  SessionAttrs getAttributes() throws SessionException;

  SessionAttrs getAttributes(String[] names) throws SessionException;

  SessionEnumerator getChildren() throws SessionException;

  String getDomainName() throws SessionException;

  Session getParent() throws SessionException;

  Object getService(String name) throws SessionException;

  Session getSession(String domain) throws SessionException;

  Session getSession(String domain, SessionEnv env) throws SessionException;

  SessionEnumerator search(SessionAttrs attrs) throws SessionException;
}
