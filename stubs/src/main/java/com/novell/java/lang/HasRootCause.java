/*
 * Stand-in: not the vendor's code. Stands in for the client library's interface of an exception
 * that carries the failure underneath it.
 */
package com.novell.java.lang;

public interface HasRootCause
{
  Throwable getRootCause();
}
