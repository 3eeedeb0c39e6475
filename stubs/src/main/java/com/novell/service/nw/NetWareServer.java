/*
 * Stand-in: not the vendor's code. Stands in for a server as a context (Servers/<server>): it loads
 * and unloads modules through the server's agent and gives "NCPExtensions/NIAGENT" (the agent) and
 * "FileSystem/<volume>/<path>" (a NetWareFile). A server the setting lacks, or whose agent is down,
 * cannot be looked up.
 */
package com.novell.service.nw;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import com.novell.service.server.NWServer;
import com.novell.service.standin.Agent;
import com.novell.service.standin.StandIn;
import com.novell.service.standin.StandInContext;

public class NetWareServer extends StandInContext implements NWServer
{
  private final String server;

  public NetWareServer(String name) throws NamingException
  {
    server = StandIn.server(name);
    if (server == null)
      throw new NameNotFoundException("no server " + name);
    if (!Agent.forServer(server).isUp())
      throw new ServiceUnavailableException("server " + server + " does not answer");
  }

  public Object lookup(String name) throws NamingException
  {
    String[] p = name.replace('\\', '/').split("/", 3);
    if (name.isEmpty())
      return this;
    if (p.length == 2 && p[0].equalsIgnoreCase("NCPExtensions") && p[1].equalsIgnoreCase("NIAGENT"))
      return Agent.forServer(server);
    if (p.length > 1 && p[0].equalsIgnoreCase("FileSystem"))
      return new NetWareFile(server, p[1], "").lookup(p.length > 2 ? p[2] : "");
    throw new NameNotFoundException("no object " + name + " on server " + server);
  }

  public void loadNLM(String nlmName)
  {
    Agent.forServer(server).loadModule(nlmName);
  }

  public void unloadNLM(String nlmName)
  {
    Agent.forServer(server).unloadModule(nlmName);
  }
}
