/*
 * Stand-in: not the vendor's code. Stands in for the client library's failure of a directory
 * tree operation, e.g. on an object that is no longer in the tree.
 */
package com.novell.service.jncp;

public class NDSException extends NSIException
{
  public NDSException(String message, int ccode)
  {
    super(message, ccode);
  }
}
