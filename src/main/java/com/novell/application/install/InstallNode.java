package com.novell.application.install;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of a product's tree: its name, the nodes below it, and the locations it installs from
 * (sources) and to (destinations). A product file holds the root node in Java serialization.
 */
public class InstallNode implements Serializable, Cloneable
{
  private String name;
  private Vector children = new Vector();
  private Vector sources = new Vector();
  private Vector destinations = new Vector();

  public InstallNode(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void add(InstallNode child)
  {
    children.addElement(child);
  }

  public Enumeration children()
  {
    return children.elements();
  }

  public void addSourceLocation(InstallLocationProxy location)
  {
    sources.addElement(location);
  }

  /** The source location of that index, or null when there is none. */
  public InstallLocationProxy getSourceLocation(int index)
  {
    // A negative or too large index answers null rather than throwing.
    return index >= 0 && index < sources.size() ? (InstallLocationProxy) sources.elementAt(index) : null;
  }

  public void addDestinationLocation(InstallLocationProxy location)
  {
    destinations.addElement(location);
  }

  /** The destination location of that index, or null when there is none. */
  public InstallLocationProxy getDestinationLocation(int index)
  {
    return index >= 0 && index < destinations.size() ? (InstallLocationProxy) destinations.elementAt(index) : null;
  }

  /** A copy with lists of its own; the children and locations in them are shared. */
  public Object clone() throws CloneNotSupportedException
  {
    InstallNode node = (InstallNode) super.clone();
    // Without these copies, the clone and the original would add children and locations to the
    // same Vectors.
    node.children = (Vector) children.clone();
    node.sources = (Vector) sources.clone();
    node.destinations = (Vector) destinations.clone();
    return node;
  }

  /** The name that [Selected Nodes] selects the node by; the node classes set it as their "name" attribute. */
  public void setName(String name)
  {
    this.name = name;
  }

  /** True when nodes are below this one. */
  public boolean isContainer()
  {
    // Depends only on the current children; a node whose list is empty counts as a leaf.
    return !children.isEmpty();
  }

  /**
   * The node's first source location; with inherit, the product's (its root node's) when the node
   * has none of its own. Null when there is none.
   */
  public InstallLocationProxy getSourceLocation(boolean inherit)
  {
    InstallLocationProxy source = getSourceLocation(0);
    InstallNode root = Driver.getInstance().getRootProductNode();
    // The node's own first source always wins; the root is asked by index, so this never recurses
    // and the root gives its own location or null.
    if (source == null && inherit && root != null)
      source = root.getSourceLocation(0);
    return source;
  }
}
