/*
 * Stand-in: not the vendor's code. Stands in for the client library's service of a server session
 * that names the server's object in its tree.
 */
package com.novell.service.session.xplat;

public interface GetServerDN
{
  /** The server's distinguished name, dotted and typeless, e.g. "NW1.Sales.Acme". */
  String getServerDN();
}
