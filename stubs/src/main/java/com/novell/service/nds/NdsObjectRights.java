/*
 * Stand-in: not the vendor's code. Stands in for the client library's rights of a trustee to a
 * directory object.
 */
package com.novell.service.nds;

import java.util.Arrays;

public class NdsObjectRights
{
  private final String rights;

  /** rights: the rights' names, e.g. "supervisor" or "browse,create" ("" for none). */
  public NdsObjectRights(String rights)
  {
    this.rights = rights;
  }

  public boolean hasSupervisor()
  {
    return Arrays.asList(rights.toLowerCase().split("[,|\\s]+")).contains("supervisor");
  }

  public boolean hasCreate()
  {
    return Arrays.asList(rights.toLowerCase().split("[,|\\s]+")).contains("create");
  }
}
