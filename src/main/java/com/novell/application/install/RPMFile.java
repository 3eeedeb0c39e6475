package com.novell.application.install;

import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.RemoteNLMProxy;
import com.novell.application.install.util.ToolKit;
import com.novell.application.install.util.Util;

import java.io.File;
import java.io.Serializable;
import java.util.BitSet;

/**
 * Represents an RPM file as a node in a product tree. The RPM is installed
 * on a remote server with the rpm command and removed again on uninstall.
 * RPMFile implements a serializable ProductObj.
 *
 * @see ProductObj
 */
public class RPMFile extends InstallFile implements Serializable
{
    static final long serialVersionUID = 3414859328994723512L;

    /**
     * The attribute table is shared by all instances and built lazily on first use; the
     * containerData argument is not consulted.
     */
    private static ClassInfo[]          attributeList = null;

    /**
     * Set up the class attributes.
     */
    private static void checkAndInitAttributeList(boolean containerData)
                 throws ClassNotFoundException
    {
        if (attributeList == null)
        {
            // titlePanelAttrs and initValues are built but not passed to the ClassInfo below.
            BitSet titlePanelAttrs = new BitSet();

            BitSet initValues = new BitSet();
            initValues.set(3);
            initValues.set(2);

            attributeList = new ClassInfo[1];

            // RPMFile adds a single attribute, installedName, after the inherited ones.
            attributeList[0] = new ClassInfo("installedName",
                    Class.forName("java.lang.String"), //$NON-NLS-1$
                    null,
                    null);
        }
    }

    // =========================================================================
    //
    //  Public accessors
    //
    // =========================================================================
    /**
     * Return the number of user set-able attributes for this leaf object.
     *
     * @return The number of user set-able attributes.
     */
    public int getAttrCount() throws ClassNotFoundException
    {
        checkAndInitAttributeList(isContainer());

        return attributeList.length + super.getAttrCount();
    }

    /**
     * Return the specified ClassInfoProxy object for an attribute of a
     * Leaf ProductObj.
     *
     * @param index The index of the ClassInfoProxy object to get
     * @return The ClassInfoProxy object for the specified attribute.
     */
    public ClassInfoProxy getAttrItem(int index)
        throws ClassNotFoundException
    {
        checkAndInitAttributeList(isContainer());  // Safe

        // Inherited attributes take the low indices and this class's attributes follow them.
        // Example: with 5 inherited, index 5 is installedName and index 6 returns null.
        int inheritedCount = super.getAttrCount();

        if (index < inheritedCount)
            return super.getAttrItem(index);
        if (index < (inheritedCount + attributeList.length))
            return attributeList[index - inheritedCount];

        return null;
    }

    /**
     * Return the specified ClassInfoProxy object for the named attribute.
     *
     * @param name The name of the ClassInfoProxy object to get
     * @return The ClassInfoProxy object for the specified attribute or null.
     */

    public ClassInfoProxy getAttrItem(String name)
            throws ClassNotFoundException
    {
        checkAndInitAttributeList(isContainer());

        // The own attributes are searched before the inherited ones, so a name defined here hides
        // an inherited attribute with the same name.
        for (int i = 0; i < attributeList.length; i++)
        {
             ClassInfo item = attributeList[i];

             if (item.getName().equals(name))
                return item;
        }
        return super.getAttrItem(name);
    }

    /**
     * Set the property by name for the object.
     *
     * @param name The property name.
     * @param value The value of the property to set.
     */
    public void setAttribute(String name, Object value)
    {
        // installedName is handled here; every other name goes to InstallFile. The value must be a
        // String or the cast fails.
        if (name.equals("installedName"))
            setInstalledName((String)value);
        else
        {
            super.setAttribute(name, value);
        }
    }

    /**
     * Get the property value by name for the object.
     *
     * @param name The property name.
     * @return The value of the property or null.
     */
    public Object getAttribute(String name)
    {
        if (name.equals("installedName"))
            return installedName;
        else
        {
            return super.getAttribute(name);
        }
    }

    /**
     * Set the name of the installed RPM package.
     *
     * @param installedName The package name used when the RPM is removed
     */
    public void setInstalledName(String installedName)
    {
        this.installedName = installedName;
    }

    public String getInstalledName()
    {
        return installedName;
    }


    // =========================================================================
    //
    //  Public Modifiers
    //
    // =========================================================================
    /**
     * Installs the RPM on the destination server with a remote rpm command
     * and waits a while for it to finish.
     */
    public void applySettings()
    {
        String serverName = null;

        try
        {
            // This value is used only when no destination location exists; serverName then stays
            // null.
            String rpmFolder = "/rpms"; //$NON-NLS-1$

            InstallLocationProxy dest = getDestinationLocation(0);


            if (dest != null)
            {
                serverName = new String(dest.getServerName());
                //check the OS type and format the pathname accordingly
                String netWarePath = dest.getFileLocation().getImplPath();

                // On OS type 2 the path is cut down to the part after the "sys" volume. Otherwise
                // the first five characters of the path are dropped.
                if (Util.getOStype() == 2) {
                    System.out.println("RPMFile: remote path =" + netWarePath);
                    rpmFolder = this.getLocalPathFromNetWarePathNoVolume(netWarePath,"sys");
                    System.out.println("RPMFile: local path =" + rpmFolder);
                } else {
                    rpmFolder = dest.getFileLocation().getImplPath().substring(5);
                }
            }

            String rpmName = getDestinationFileName();


            RemoteNLMProxy rmtNlm = new RemoteNLMProxy(serverName);

          System.out.println("RPMFile: full path =" + rpmFolder + "/" + rpmName);
            // The leading "/" is added to the derived path, so rpmFolder is expected to have
            // no leading slash.
            rmtNlm.loadRemoteNLM("sys:/bin/rpm -Uv /" + rpmFolder + "/" + rpmName);

            // We need to put this in a loop to cycle while waiting for RPM to finish.
            rmtNlm.isNLMLoaded("RPM");

            // Pause for 2 seconds
            Util.delay(2000);

            // Check the status of RPM again
            rmtNlm.isNLMLoaded("RPM");

            // Waits at most 40 more polls of 2 seconds (about 80 seconds) beyond the first checks.
            // Control then returns whether or not RPM has finished, and every exception is
            // swallowed.
            int loop = 0;

            // while, it's loaded
            while ((rmtNlm.isNLMLoaded("RPM")) && (loop < 40))
            {
                // delay for 2 seconds
                Util.delay(2000);
                loop++;
            }

        }
        catch(Exception e)
        {
        }
    }

    public void complete(InstallLocationProxy installLocation)
    {
        System.out.println("RPMFile.complete()");
        try
        {
            // Only destination location 0 is cleaned up; the installLocation argument is not used.
            InstallLocationProxy ilp = getDestinationLocation(0);

            if (ilp != null)
            {
                FileLocation fileLoc = ilp.getFileLocation();
                fileLoc.delete(getDestinationFileName());
                //see if directory is now empty
                if (!fileLoc.list().hasMoreElements())
                {
                    //WINTEL delete the directory itself
                    if (Util.getOStype() == 1)
                    {
                        String path = fileLoc.getImplPath();
                        File dir = new File(path);
                        dir.delete();
                   } else {
                        //NETWARE
                        fileLoc.delete("");
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

  /**
   * Get the path to where on the server this file is to be copied.
   *
   */
  String getLocalPathFromNetWarePathNoVolume(String serverNameAndPath,
                                            String volumeName) {
    System.out.println("RPMFile.getLocalPathFromNetWarePath" +
        ":servernameAndPath=" + serverNameAndPath +
        " volumeName" + volumeName);

    // Example: for "srv/FileSystem/sys/rpms" with volume "sys", fileSystemIndex + 3 + 11 skips
    // "FileSystem/sys/" and gives "rpms". The 11 is the length of "FileSystem" plus one separator.
    // If "FileSystem" is absent, null is returned.
    int fileSystemIndex = serverNameAndPath.indexOf("FileSystem");

    String localPath = null;
    if (fileSystemIndex != -1) {
      localPath = serverNameAndPath.substring(fileSystemIndex +
                                              volumeName.length() +
                                              11);
    }
    return localPath;
  }

  // ========================================================================
  //
  //  Public modifiers
  //
  // ========================================================================

  /**
   * This method uninstalls this RPMFile.
   *
   * Assumptions:
   * The server is running.
   *
   * @return status
   **/

  public int remove(InstallLocationProxy ilp)
  {

      try
      {

          System.out.println("RPMFile.remove");
          ToolKit toolkit = ToolKit.getDefaultToolKit();

          String installMode = toolkit.getInstallationMode();

          // The package is erased only during an uninstall run and only when a package name was
          // recorded. The result is always 0, even when the remote call throws.
          if (installMode.equalsIgnoreCase("Uninstall"))
          {
              System.out.println("RPMFile.remove: uninstall detected");
              if (installedName != null)
              {
                  String serverName = new String(ilp.getServerName());
                  System.out.println("RPMFile.remove: serverName=" + serverName);
                  RemoteNLMProxy rmtNlm = new RemoteNLMProxy(serverName);
                  System.out.println("RPMFile.remove: loading - sys:/bin/rpm -e " + installedName);
                  rmtNlm.loadRemoteNLM("sys:/bin/rpm -e " + installedName);
              }
          }
      }
      catch (Exception e)
      {
          System.out.println("RPMFile.remove: Exception Thrown");
          e.printStackTrace();
      }

      return 0;
  }

  public Object clone()
    throws CloneNotSupportedException
  {
          RPMFile obj = (RPMFile)super.clone();
          // Carries installedName into the clone in case the superclass clone does not.
          obj.setInstalledName(this.getInstalledName());

          return obj;
  }

    String      installedName;

}
