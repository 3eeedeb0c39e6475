package com.novell.application.install;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The description of an attribute of a node class: its name, the class of its values, and the
 * bits of its panel attributes and initial values (null when the class gives none).
 */
public class ClassInfo implements ClassInfoProxy, Serializable
{
  private String name;
  private Class type;
  private BitSet panelAttributes;
  private BitSet initialValues;

  public ClassInfo(String name, Class type, BitSet panelAttributes, BitSet initialValues)
  {
    // The constructor keeps the caller's BitSets themselves, not copies, and initialValues may be
    // null when the class gives no initial values.
    this.name = name;
    this.type = type;
    this.panelAttributes = panelAttributes;
    this.initialValues = initialValues;
  }

  public String getName()
  {
    return name;
  }
}
