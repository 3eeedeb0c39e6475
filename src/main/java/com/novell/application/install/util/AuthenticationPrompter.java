package com.novell.application.install.util;

/**
 * Marks the object that asks the user for the login a location needs; a FileLocation keeps it for
 * its server and tree paths.
 */
public interface AuthenticationPrompter
{
}
