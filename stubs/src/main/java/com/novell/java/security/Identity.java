/*
 * Stand-in: not the vendor's code. Stands in for the client library's identity: a user of a
 * domain (tree or server) that the Authenticator logs in and out.
 */
package com.novell.java.security;

public abstract class Identity
{
  /** Authenticates the identity's domain; fails with the domain's error. */
  protected abstract void login() throws Exception;

  /** Ends the authentication of the identity's domain. */
  protected abstract void logout() throws Exception;
}
