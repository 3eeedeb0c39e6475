/*
 * Stand-in: not the vendor's code. Stands in for the client library's identity of a user of a
 * tree or server session; it logs in by the password that the stand-in's setting gives the user.
 */
package com.novell.service.security;

import com.novell.java.security.Identity;
import com.novell.service.standin.StandInSession;

public class NdsIdentity extends Identity implements PasswordIdentityFactory, PasswordIdentity
{
  private final StandInSession session;
  private final String name;
  private Password password;

  public NdsIdentity(StandInSession session, String name)
  {
    this.session = session;
    this.name = name;
  }

  public PasswordIdentity getPasswordIdentityInstance()
  {
    return new NdsIdentity(session, name);
  }

  public void setPassword(Password password)
  {
    this.password = password;
  }

  protected void login()
  {
    session.login(name, password == null ? null : password.text);
  }

  protected void logout()
  {
    session.logout();
  }
}
