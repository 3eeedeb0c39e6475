/*
 * Stand-in: not the vendor's code. Stands in for the client library's server context, which loads
 * and unloads the server's modules.
 */
package com.novell.service.server;

public interface NWServer
{
  void loadNLM(String nlmName);

  void unloadNLM(String nlmName);
}
