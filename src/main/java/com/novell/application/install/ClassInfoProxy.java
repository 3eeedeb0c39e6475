package com.novell.application.install;

/**
 * An attribute that a node's class lets the user set, as the node lists it (getAttrItem).
 */
public interface ClassInfoProxy
{
  /** The name that setAttribute and getAttribute take for the attribute. */
  String getName();
}
