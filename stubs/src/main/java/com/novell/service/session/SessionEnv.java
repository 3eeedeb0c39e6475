/*
 * Stand-in: not the vendor's code. Stands in for the client library's session environment.
 */
package com.novell.service.session;

import java.util.HashMap;
import java.util.Map;

public class SessionEnv
{
  private final Map<String, Object> values = new HashMap<String, Object>();

  public Object put(String key, Object value)
  {
    return values.put(key, value);
  }

  public Object get(String key)
  {
    return values.get(key);
  }
}
