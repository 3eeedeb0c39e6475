/*
 * Stand-in: not the vendor's code. Stands in for the client library's source of password
 * identities.
 */
package com.novell.service.security;

public interface PasswordIdentityFactory
{
  PasswordIdentity getPasswordIdentityInstance();
}
