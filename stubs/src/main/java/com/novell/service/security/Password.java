/*
 * Stand-in: not the vendor's code. Stands in for the client library's password credential.
 */
package com.novell.service.security;

public class Password
{
  final String text;

  public Password(String password)
  {
    text = password;
  }
}
