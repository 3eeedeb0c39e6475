/*
 * Stand-in: not the vendor's code. Stands in for the client library's object of the directory
 * tree (a container, user or server).
 */
package com.novell.service.nds;

public interface NdsObject
{
  /** The object's full name, dotted and typeless, e.g. "Admin.Acme" ("" for the tree's root). */
  String getDistinguishedName();

  /** The rights that trustee has to this object; an NDSException when either is not in the tree. */
  NdsObjectRights getObjectEffectiveRights(NdsObject trustee);
}
