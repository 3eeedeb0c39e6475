/*
 * Stand-in: not the vendor's code. The common base of the stand-in's naming contexts (the server's
 * file system, the directory tree): names are handled as strings, and an operation a context does
 * not offer fails with OperationNotSupportedException, as the Context interface provides.
 */
package com.novell.service.standin;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public abstract class StandInContext implements DirContext
{
  protected final Hashtable<Object, Object> env = new Hashtable<Object, Object>();

  protected static NamingException unsupported()
  {
    return new OperationNotSupportedException("not offered by this context");
  }

  /** A NamingEnumeration over a list. */
  public static <T> NamingEnumeration<T> items(final List<T> list)
  {
    final Iterator<T> it = list.iterator();
    return new NamingEnumeration<T>()
    {
      public boolean hasMore() { return it.hasNext(); }
      public T next() { return it.next(); }
      public boolean hasMoreElements() { return it.hasNext(); }
      public T nextElement() { return it.next(); }
      public void close() { list.clear(); }
    };
  }

  public Object lookup(String name) throws NamingException { throw unsupported(); }
  public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw unsupported(); }
  public Context createSubcontext(String name) throws NamingException { return createSubcontext(name, null); }
  public DirContext createSubcontext(String name, Attributes attrs) throws NamingException { throw unsupported(); }
  public void destroySubcontext(String name) throws NamingException { throw unsupported(); }
  public Attributes getAttributes(String name) throws NamingException { return getAttributes(name, null); }
  public Attributes getAttributes(String name, String[] ids) throws NamingException { throw unsupported(); }
  public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException { throw unsupported(); }
  public NameParser getNameParser(String name) throws NamingException { throw unsupported(); }
  public String getNameInNamespace() throws NamingException { throw unsupported(); }

  public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { return list(name.toString()); }
  public Context createSubcontext(Name name) throws NamingException { return createSubcontext(name.toString()); }
  public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException { return createSubcontext(name.toString(), attrs); }
  public void destroySubcontext(Name name) throws NamingException { destroySubcontext(name.toString()); }
  public Attributes getAttributes(Name name) throws NamingException { return getAttributes(name.toString()); }
  public Attributes getAttributes(Name name, String[] ids) throws NamingException { return getAttributes(name.toString(), ids); }
  public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException { return search(name.toString(), filter, cons); }
  public NameParser getNameParser(Name name) throws NamingException { return getNameParser(name.toString()); }

  public Hashtable<?, ?> getEnvironment() { return env; }
  public Object addToEnvironment(String name, Object value) { return env.put(name, value); }
  public Object removeFromEnvironment(String name) { return env.remove(name); }
  public void close() { env.clear(); }

  public void bind(Name name, Object obj) throws NamingException { throw unsupported(); }
  public void bind(String name, Object obj) throws NamingException { throw unsupported(); }
  public void rebind(Name name, Object obj) throws NamingException { throw unsupported(); }
  public void rebind(String name, Object obj) throws NamingException { throw unsupported(); }
  public void unbind(Name name) throws NamingException { throw unsupported(); }
  public void unbind(String name) throws NamingException { throw unsupported(); }
  public void rename(Name oldName, Name newName) throws NamingException { throw unsupported(); }
  public void rename(String oldName, String newName) throws NamingException { throw unsupported(); }
  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw unsupported(); }
  public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw unsupported(); }
  public Object lookupLink(Name name) throws NamingException { throw unsupported(); }
  public Object lookupLink(String name) throws NamingException { throw unsupported(); }
  public Name composeName(Name name, Name prefix) throws NamingException { throw unsupported(); }
  public String composeName(String name, String prefix) throws NamingException { throw unsupported(); }
  public void modifyAttributes(Name name, int op, Attributes attrs) throws NamingException { throw unsupported(); }
  public void modifyAttributes(String name, int op, Attributes attrs) throws NamingException { throw unsupported(); }
  public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException { throw unsupported(); }
  public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException { throw unsupported(); }
  public void bind(Name name, Object obj, Attributes attrs) throws NamingException { throw unsupported(); }
  public void bind(String name, Object obj, Attributes attrs) throws NamingException { throw unsupported(); }
  public void rebind(Name name, Object obj, Attributes attrs) throws NamingException { throw unsupported(); }
  public void rebind(String name, Object obj, Attributes attrs) throws NamingException { throw unsupported(); }
  public DirContext getSchema(Name name) throws NamingException { throw unsupported(); }
  public DirContext getSchema(String name) throws NamingException { throw unsupported(); }
  public DirContext getSchemaClassDefinition(Name name) throws NamingException { throw unsupported(); }
  public DirContext getSchemaClassDefinition(String name) throws NamingException { throw unsupported(); }
  public NamingEnumeration<SearchResult> search(Name name, Attributes attrs) throws NamingException { throw unsupported(); }
  public NamingEnumeration<SearchResult> search(String name, Attributes attrs) throws NamingException { throw unsupported(); }
  public NamingEnumeration<SearchResult> search(Name name, Attributes attrs, String[] ret) throws NamingException { throw unsupported(); }
  public NamingEnumeration<SearchResult> search(String name, Attributes attrs, String[] ret) throws NamingException { throw unsupported(); }
  public NamingEnumeration<SearchResult> search(Name name, String filter, Object[] args, SearchControls cons) throws NamingException { throw unsupported(); }
  public NamingEnumeration<SearchResult> search(String name, String filter, Object[] args, SearchControls cons) throws NamingException { throw unsupported(); }
}
