package com.novell.application.install.util;

/**
 * Marks the object that lets the user choose among places while a location is browsed; a
 * FileLocation keeps it for its server and tree paths.
 */
public interface MenuPrompter
{
}
