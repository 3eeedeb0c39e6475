/*
 * Stand-in: not the vendor's code. Stands in for the client library's naming of a directory tree:
 * the provider URL names the tree (the setting's "tree"); the context is the tree's root.
 */
package com.novell.service.nds.naming;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import com.novell.service.standin.Directory;

public class NdsInitialContextFactory implements InitialContextFactory
{
  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
  {
    Object tree = environment.get(Context.PROVIDER_URL);
    if (tree == null || !tree.toString().equalsIgnoreCase(Directory.tree()))
      throw new ConfigurationException("no tree " + tree);
    return new NdsEntry(Directory.tree(), "");
  }
}
