package com.novell.application.install.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Enumeration;

/**
 * What a FileLocation hands to its implementation for server and tree paths (netware://...,
 * Servers/...): the class NSIFileLocationImpl of this package, made with a constructor taking the
 * FileLocation, whose path field it reads. Each method does what the FileLocation member of the
 * same name does; a name of "" stands for the location itself.
 */
interface FileLocationImpl
{
  boolean validate(boolean prompt, boolean createDir) throws InstallException;

  boolean validateAuthentication(boolean silentMode) throws InstallException;

  String[] parse() throws InstallException;

  Enumeration list() throws InstallException;

  boolean isContainer(String name) throws InstallException;

  String getType(String name) throws InstallException;

  boolean fileExists(String name) throws InstallException;

  InputStream getInputStream(String name) throws InstallException;

  OutputStream getOutputStream(String name) throws InstallException;

  StreamMetaData getStreamMetaData(String name) throws InstallException;

  /** Sets the parts of data that are not null. */
  void setStreamMetaData(String name, StreamMetaData data) throws InstallException;

  void delete(String name) throws InstallException;

  void rename(String from, String to) throws InstallException;

  void reset(BitSet bits);

  String getImplPath();

  String getLocalPath();

  String getServer();

  String getMediaVolumeName();

  char getPathSeparator();
}
