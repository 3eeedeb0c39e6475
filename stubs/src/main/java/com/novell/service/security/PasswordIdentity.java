/*
 * Stand-in: not the vendor's code. Stands in for the client library's identity that logs in with
 * a password.
 */
package com.novell.service.security;

public interface PasswordIdentity
{
  void setPassword(Password password);
}
