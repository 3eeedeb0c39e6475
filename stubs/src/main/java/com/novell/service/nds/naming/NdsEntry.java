/*
 * Stand-in: not the vendor's code. Stands in for an object of the directory tree (see Directory) as
 * a context: names are relative to it (absolute from the root or with a leading dot). It looks up,
 * lists, searches (a filter of "(attribute=value)" terms, all of which must match; "*" matches any
 * value), gives the attributes "Object Class", the naming one (CN, OU or O) and a volume's "Host
 * Server" and "Host Resource Name", creates and deletes containers, and gives effective rights.
 */
package com.novell.service.nds.naming;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import com.novell.service.jncp.NDSException;
import com.novell.service.nds.NdsObject;
import com.novell.service.nds.NdsObjectRights;
import com.novell.service.standin.Directory;
import com.novell.service.standin.StandInContext;

class NdsEntry extends StandInContext implements NdsObject
{
  private static final Pattern TERM = Pattern.compile("\\(([^()=&|!]+)=([^()]*)\\)");
  private final String tree, dn;

  NdsEntry(String tree, String dn)
  {
    this.tree = tree;
    this.dn = dn;
  }

  private String resolve(String name)
  {
    String n = Directory.norm(name);
    return dn.isEmpty() || name.trim().startsWith(".") ? n : n.isEmpty() ? dn : n + "." + dn;
  }

  /** {name, object class} of the object of that full name. */
  private String[] entry(String full) throws NameNotFoundException
  {
    String[] e = full.isEmpty() ? new String[] {"", "Tree Root"} : Directory.objects().get(Directory.key(full));
    if (e == null)
      throw new NameNotFoundException("no object " + full + " in tree " + tree);
    return e;
  }

  /** The objects in that container, or (subtree) anywhere below it. */
  private static List<String[]> below(String full, boolean subtree)
  {
    List<String[]> l = new ArrayList<String[]>();
    String k = Directory.key(full);
    for (String[] e : Directory.objects().values())
    {
      String p = Directory.key(Directory.parent(e[0]));
      if (p.equals(k) || (subtree && (k.isEmpty() || p.endsWith("." + k))))
        l.add(e);
    }
    return l;
  }

  private static Attributes attributes(String[] e, String[] ids)
  {
    Attributes all = new BasicAttributes(true), a = new BasicAttributes(true);
    all.put("Object Class", e[1]);
    all.put(e[1].equals("Organization") ? "O" : e[1].equals("Organizational Unit") ? "OU" : "CN", e[0].split("\\.")[0]);
    if (e.length > 3)
    {
      all.put("Host Server", e[2]);
      all.put("Host Resource Name", e[3]);
    }
    if (ids == null)
      return all;
    for (String id : ids)
      if (all.get(id) != null)
        a.put(all.get(id));
    return a;
  }

  public Object lookup(String name) throws NamingException
  {
    return new NdsEntry(tree, entry(resolve(name))[0]);
  }

  public NamingEnumeration<NameClassPair> list(String name) throws NamingException
  {
    List<NameClassPair> l = new ArrayList<NameClassPair>();
    for (String[] e : below(entry(resolve(name))[0], false))
      l.add(new NameClassPair(e[0].split("\\.")[0], NdsEntry.class.getName()));
    return items(l);
  }

  public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException
  {
    String base = entry(resolve(name))[0];
    int scope = cons == null ? SearchControls.ONELEVEL_SCOPE : cons.getSearchScope();
    List<String[]> candidates = scope == SearchControls.OBJECT_SCOPE ? new ArrayList<String[]>() : below(base, scope == SearchControls.SUBTREE_SCOPE);
    if (scope != SearchControls.ONELEVEL_SCOPE)
      candidates.add(0, entry(base));
    List<SearchResult> found = new ArrayList<SearchResult>();
    for (String[] e : candidates)
    {
      Attributes a = attributes(e, null);
      boolean match = true;
      for (Matcher m = TERM.matcher(filter); m.find(); )
      {
        Attribute v = a.get(m.group(1).trim());
        match &= v != null && (m.group(2).trim().equals("*") || m.group(2).trim().equalsIgnoreCase(v.get().toString()));
      }
      String relative = base.isEmpty() ? e[0] : e[0].length() > base.length() ? e[0].substring(0, e[0].length() - base.length() - 1) : "";
      // With null controls this stub puts the named object into each result, unlike JNDI's default
      // SearchControls, which return no object.
      if (match)
        found.add(new SearchResult(relative, cons == null || cons.getReturningObjFlag() ? new NdsEntry(tree, e[0]) : null,
          attributes(e, cons == null ? null : cons.getReturningAttributes())));
    }
    return items(found);
  }

  public Attributes getAttributes(String name, String[] ids) throws NamingException
  {
    return attributes(entry(resolve(name)), ids);
  }

  /** A container below an existing one; its class is the "Object Class" given or one by its place. */
  public DirContext createSubcontext(String name, Attributes attrs) throws NamingException
  {
    String full = resolve(name);
    entry(Directory.parent(full));
    Attribute c = attrs == null ? null : attrs.get("Object Class");
    synchronized (Directory.class)
    {
      if (full.isEmpty() || Directory.objects().containsKey(Directory.key(full)))
        throw new NameAlreadyBoundException(full + " is already in tree " + tree);
      Directory.objects().put(Directory.key(full), new String[] {full, c == null ? Directory.containerClass(full) : c.get().toString()});
    }
    return new NdsEntry(tree, full);
  }

  public void destroySubcontext(String name) throws NamingException
  {
    String full = resolve(name);
    synchronized (Directory.class)
    {
      String[] e = Directory.objects().get(Directory.key(full));
      if (e == null)
        return;
      if (!e[1].startsWith("Organization"))
        throw new NotContextException(full + " is not a container");
      if (!below(full, false).isEmpty())
        throw new ContextNotEmptyException(full + " is not empty");
      Directory.objects().remove(Directory.key(full));
    }
  }

  public NameParser getNameParser(String name)
  {
    return new NdsNameParser(tree);
  }

  public String getNameInNamespace()
  {
    return dn;
  }

  public String getDistinguishedName()
  {
    return dn;
  }

  public NdsObjectRights getObjectEffectiveRights(NdsObject trustee)
  {
    for (String n : new String[] {dn, trustee.getDistinguishedName()})
      if (!n.isEmpty() && !Directory.objects().containsKey(Directory.key(n)))
        throw new NDSException("no such entry: " + n + " in tree " + tree, -601);
    String user = Directory.user(tree, trustee.getDistinguishedName());
    return new NdsObjectRights(user == null ? "" : Directory.rights(user, dn));
  }
}
