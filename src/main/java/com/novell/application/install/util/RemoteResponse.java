package com.novell.application.install.util;

/**
 * The answer of the server's agent to a RemoteNLMProxy command: the provider's code, the system
 * code (0 when the command reached the provider) and the data after them, null when there is none.
 */
public class RemoteResponse
{
  /**
   * Read together with providerCode; the data is used only when both are 0.
   */
  public int sysCode;
  public int providerCode;
  public byte[] response;
}
