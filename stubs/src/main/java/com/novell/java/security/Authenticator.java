/*
 * Stand-in: not the vendor's code. Stands in for the client library's login and logout of an
 * identity.
 */
package com.novell.java.security;

public class Authenticator
{
  public static void login(Identity identity) throws Exception
  {
    identity.login();
  }

  public static void logout(Identity identity) throws Exception
  {
    identity.logout();
  }
}
