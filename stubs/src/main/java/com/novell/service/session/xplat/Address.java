/*
 * Stand-in: not the vendor's code. Stands in for the client library's network address of a
 * domain: a protocol (1 IPX, 8 UDP, 9 TCP) and its address bytes.
 */
package com.novell.service.session.xplat;

public class Address
{
  private final int protocol;
  private final byte[] address;

  public Address(int protocol, byte[] address)
  {
    this.protocol = protocol;
    this.address = address;
  }

  /** True when this IP address (its last four bytes) is the one written as dotted octets. */
  public boolean isAt(String ip)
  {
    String[] octets = ip == null ? new String[0] : ip.trim().split("\\.");
    if (protocol == 1 || octets.length != 4 || address.length < 4)
      return false;
    for (int i = 0; i < 4; i++)
      if ((address[address.length - 4 + i] & 0xFF) != Integer.parseInt(octets[i]))
        return false;
    return true;
  }
}
