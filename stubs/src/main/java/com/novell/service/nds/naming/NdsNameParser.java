/*
 * Stand-in: not the vendor's code. Stands in for the client library's parser of a tree's dotted
 * object names: the parts run from the root down, so a prefix of a name is a container
 * ("NW1.Sales.Acme" has the prefix "Sales.Acme").
 */
package com.novell.service.nds.naming;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

import com.novell.service.standin.Directory;

public class NdsNameParser implements NameParser
{
  private static final Properties SYNTAX = new Properties();
  private final String tree;

  static
  {
    SYNTAX.put("jndi.syntax.direction", "right_to_left");
    SYNTAX.put("jndi.syntax.separator", ".");
    SYNTAX.put("jndi.syntax.escape", "\\");
    SYNTAX.put("jndi.syntax.ignorecase", "true");
    SYNTAX.put("jndi.syntax.trimblanks", "true");
  }

  public NdsNameParser(String treeName)
  {
    tree = treeName;
  }

  /** The name without its outer dots; fails for a tree the setting does not have. */
  public Name parse(String name) throws NamingException
  {
    if (Directory.treeNamed(tree) == null)
      throw new InvalidNameException("no tree " + tree);
    return new CompoundName(name.replaceAll("^\\.+|\\.+$", ""), SYNTAX);
  }
}
