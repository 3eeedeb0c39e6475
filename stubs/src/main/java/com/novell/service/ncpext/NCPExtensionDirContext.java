/*
 * Stand-in: the client library's context of a server's NCP extension (here the installer's agent,
 * com.novell.service.standin.Agent). Not the vendor's code.
 */
package com.novell.service.ncpext;

public interface NCPExtensionDirContext
{
  /** Sends a request to the extension and returns its answer of at most responseSize bytes. */
  byte[] send(byte[] buffer, int responseSize) throws Exception;
}
