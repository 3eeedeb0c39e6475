/*
 * Stand-in: the native bridge to the operating system of the server that the program runs on. Not
 * the vendor's code. Here the program runs on a workstation, so it answers for this machine; the
 * server calls go to the agent of the server that the setting's localServer names, if any (a
 * workstation has no modules to load and no agent to send to).
 */
package com.novell.application.install.util;

import com.novell.service.standin.Agent;
import com.novell.service.standin.StandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.BitSet;

public class NINativeRoutines
{
  private static Agent local()
  {
    String s = StandIn.get("localServer");
    return s == null ? null : Agent.forServer(s);
  }

  public String getCurrentDirectory()
  {
    return System.getProperty("user.dir");
  }

  public String getHostName()
  {
    String s = StandIn.server(StandIn.get("localServer"));
    if (s != null) return s;
    try { return InetAddress.getLocalHost().getHostName(); }
    catch (IOException e) { return null; }
  }

  /** Bit 4 is the right to write (ConfigFileEditor sets it to write a read-only file). */
  public BitSet getStreamAttributes(String path)
  {
    BitSet attrs = new BitSet();
    File f = new File(path);
    if (f.exists() && !Agent.readOnly(f)) attrs.set(4);
    return attrs;
  }

  public void setStreamAttributes(String path, BitSet attrs)
  {
    new File(path).setWritable(attrs.get(4));
  }

  public boolean isSharedLibraryLoaded(String name)
  {
    Agent a = local();
    return a != null && a.isUp() && a.isLoaded(name);
  }

  public boolean loadSharedLibrary(String name)
  {
    Agent a = local();
    if (a == null) return false;
    try { a.loadModule(name); }
    catch (RuntimeException e) { return false; }
    return true;
  }

  public boolean unloadSharedLibrary(String name)
  {
    Agent a = local();
    if (a == null) return false;
    try { a.unloadModule(name); }
    catch (RuntimeException e) { return false; }
    return true;
  }

  /** The local agent's answer, or null when there is none or it does not answer. */
  public byte[] sendLocal(byte[] buffer, int responseSize)
  {
    Agent a = local();
    try { return a == null ? null : a.send(buffer, responseSize); }
    catch (Exception e) { return null; }
  }
}
