/*
 * Stand-in: not the vendor's code. Stands in for the client library's session that users can
 * log in to.
 */
package com.novell.service.session;

import com.novell.java.security.Identity;

public interface Authenticatable
{
  Identity createIdentity(String name);
}
