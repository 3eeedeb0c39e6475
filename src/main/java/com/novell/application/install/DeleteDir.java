package com.novell.application.install;

import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.NetWareDos;

import java.util.Enumeration;

/**
 * Deletes a folder when it is made: with withTree the folder and all below it, else the files in it
 * and then the folder itself, which fails when folders are left in it. The path is a local or server
 * path (a FileLocation's), or with remoteDOS a path on the DOS partition of the server that drive
 * names, reached through NetWareDos.
 */
public class DeleteDir
{
  public DeleteDir(String path, boolean withTree, String drive, boolean remoteDOS) throws InstallException
  {
    if (remoteDOS)
      deleteDos(new NetWareDos(drive), path, withTree);
    else
      delete(new FileLocation(path), withTree);
  }

  private static void delete(FileLocation folder, boolean withTree) throws InstallException
  {
    if (!folder.validate(false, false) || !folder.isContainer())
      throw new InstallException("No folder " + folder.getPath());
    for (Enumeration e = folder.list(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      if (!folder.isContainer(name))
        folder.unlink(name);
      else if (withTree)
        delete(new FileLocation(folder.getPath() + folder.getPathSeparator() + name), true);
    }
    // The folder itself goes last, after its files. Without withTree, a subfolder left in it makes
    // this delete fail.
    folder.delete("");
  }

  private static void deleteDos(NetWareDos dos, String path, boolean withTree) throws InstallException
  {
    if (!dos.remoteDOSIsContainer(path))
      throw new InstallException("No folder " + path + " on the DOS partition");
    Enumeration e = dos.remoteDOSList(path);
    // A null list is taken as an empty folder.
    while (e != null && e.hasMoreElements())
    {
      // Paths on the DOS partition are always joined with a backslash, whatever the local
      // separator is.
      String name = path + "\\" + e.nextElement();
      if (!dos.remoteDOSIsContainer(name))
        dos.remoteDOSUnlinkFile(name);
      else if (withTree)
        deleteDos(dos, name, true);
    }
    // The emptied folder goes as a file does.
    if (!dos.remoteDOSUnlinkFile(path))
      throw new InstallException("Cannot delete " + path + " on the DOS partition");
  }
}
