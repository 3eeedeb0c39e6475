/*
 * Stand-in: not the vendor's code. Stands in for the client library's naming of servers:
 * "Servers/<server>" (also "netware://Servers/..."), and below it what NetWareServer offers.
 */
package com.novell.service.nw;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import com.novell.service.standin.StandInContext;

public class NetWareInitialContextFactory implements InitialContextFactory
{
  public Context getInitialContext(final Hashtable<?, ?> environment)
  {
    return new StandInContext()
    {
      {
        env.putAll(environment);
      }

      public Object lookup(String name) throws NamingException
      {
        String[] p = name.replaceFirst("(?i)^netware:", "").replaceFirst("^/+", "").split("/", 3);
        if (p.length < 2 || !p[0].equalsIgnoreCase("Servers"))
          throw new NameNotFoundException("no object " + name);
        NetWareServer server = new NetWareServer(p[1]);
        return p.length < 3 ? server : server.lookup(p[2]);
      }
    };
  }
}
