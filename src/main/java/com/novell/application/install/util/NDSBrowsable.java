package com.novell.application.install.util;

/**
 * A Browsable whose places are the directory tree's containers.
 */
public interface NDSBrowsable extends Browsable
{
}
