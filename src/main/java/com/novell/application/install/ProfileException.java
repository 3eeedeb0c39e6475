package com.novell.application.install;

/**
 * A product node read from a product file whose values are not valid.
 */
public class ProfileException extends Exception
{
}
