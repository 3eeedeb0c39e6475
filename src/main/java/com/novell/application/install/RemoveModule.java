package com.novell.application.install;

import com.novell.application.install.ui.FeButton;
import com.novell.application.install.ui.MultiLineLabel;
import com.novell.application.install.util.InstallException;
import com.novell.application.install.util.ResponseFile;
import com.novell.application.install.util.Util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * Command-line RemoveModule creates a responseFile for default software uninstallation.
 *
 */
public class RemoveModule implements ActionListener, WindowListener
{
  public static ResponseFile rf;
  public static boolean isSilentUninstall = false;
  private final boolean debugPrint = true;
  FeButton close;
  JFrame f = null;
  private String currentDir = null;
  volatile boolean closed = false;

  /**
  * Creates a response file with defaults suitable for uninstallation.
  *
  * @param args arguments are as specified in the responseFile parameter.
  */
  public RemoveModule(String[] args,boolean silent) throws InstallException
  {
    Util.mlog("RemoveModule:constructor");
    buildResponseFile(args,silent);
  }

  public RemoveModule(String[] args) throws InstallException
  {
    Util.mlog("RemoveModule:old constructor");
    buildResponseFile(args,false);
  }


  // window listener
  public void windowClosing(WindowEvent we)
  {
        closed = true;
        f.setVisible(false);
        f.dispose();
  }
  public void windowClosed(WindowEvent we)
  { }
  public void windowOpened(WindowEvent we)
  { }
  public void windowDeiconified(WindowEvent we)
  { }
  public void windowIconified(WindowEvent we)
  { }
  public void windowActivated(WindowEvent we)
  { }
  public void windowDeactivated(WindowEvent we)
  { }

  /**
  * Creates a responseFile for cmd line input.
  *
  * @param args through the main function.
  */

  public void buildResponseFile(String[] args, boolean silent) throws InstallException
  {
    String productName = null;
    String productNameSession = null;
    String productID = null;
    String productLocation = null;
    String errMsg = null;
    String sError = null;

    try
    {
      Util.mlog("RemoveModule:buildResponseFile");

      // args[1] to args[4] are required, so fewer than five arguments throw
      // ArrayIndexOutOfBoundsException, which none of the handlers here catch. args[5] is the
      // product location unless main nulled it as a flag.
      productName = args[2];
      productNameSession = args[3];
      productID = args[4];
      if(args.length > 5 && args[5] != null)
      {
        productLocation = args[5];
      }
      rf = new ResponseFile(args[1]);
      // Silent mode sets the static flag, which is separate from the local of the same name in
      // main, and initializes the response file with different flags.
      if(silent){
        rf.initialize(false,false);
        Util.mlog("RemoveModule:new response file initialization");
        isSilentUninstall = true;
      }
      else {
        Util.mlog("RemoveModule:old response file initialization");
        rf.initialize(true,false);
      }

      String section = "Initialization";
      String key     = "InstallationMode";
      String value   = "Uninstall";
      rf.putString(section,key,value);
      key            = "Product";
      value          = productName;
      rf.putString(section,key,value);
      key            = "ProductID";
      value          = productID;
      rf.putString(section,key,value);
      key            = "ProductLocationSession";
      value          = productNameSession;
      rf.putString(section, key, value);
      if(productLocation != null)
      {
        key            = "ProductLocation";
        value          = productLocation;
        rf.putString(section, key, value);
      }
      // Marks every node of the product for removal. The final putString with all-null arguments
      // is kept as the last step of writing the response file.
      section = "Selected Nodes";
      key     = productName;
      value   = "ALL";
      rf.putString(section,key,value);
      rf.putString(null,null,null);
    }
    catch(IllegalArgumentException e)
    {
      sError = e.getMessage();
      errMsg = sError;
    }
    catch(IOException e)
    {
      sError = e.getMessage();
      errMsg = sError;
    }
    finally
    {
        // On an IO or argument error, a window shows the message and this thread waits until Close
        // or a window close sets closed. InstallException is then thrown.
        if(errMsg != null)
        {
            String title = "Un-install error on: " + productName;
            f = new JFrame(title);
            MultiLineLabel mlb = new MultiLineLabel(new String(errMsg), 12, title.length() + 10);
            f.getContentPane().setLayout(new BorderLayout());
            f.getContentPane().add(mlb, "Center");

            f.addWindowListener(this);
            close = new FeButton("Close");
            close.addActionListener(this);
            f.getContentPane().add(close, "South");

            f.pack();
            f.setVisible(true);

            while(!closed) { Util.delay(100); }
            throw new InstallException();
        }
    }
  }

  public void actionPerformed(ActionEvent e)
  {
        if (e.getActionCommand().equals("Close"))
        {
          closed = true;
          f.setVisible(false);
          f.dispose();
        }
  }

  /**
  * The main function.
  */
  public static void main(String[] args)
  {
    int status = 0;
    Util.mlog("RemoveModule:main");
    boolean outputToFile = false;
    boolean isSilentUninstall = false;

    try
    {
      // pick out the two special arguments
      for (int i=0; i<args.length; i++) {
        Util.mlog("RemoveModule:i =" + i + " args[i]=" + args[i]);

        if (args[i].equalsIgnoreCase("/OUTPUT_TO_FILE")) {
          Util.mlog("RemoveModule:OUTPUT_TO_FILE found");
          outputToFile = true;
          args[i] = null;
        }
        else if (args[i].equalsIgnoreCase("/SILENT")) {
          Util.mlog("RemoveModule:SILENT found");
          isSilentUninstall = true;
          args[i] = null;
        }
      }
    }
    catch(Throwable e1)
    {
      Util.mlog("Problems",e1);
    }
    try
    {
        RemoveModule rem = new RemoveModule(args,isSilentUninstall);
        // The Driver is started only on OS type 2, with the response file passed as the template.
        if (Util.getOStype() == 2) {
          String[] driverArgs = null;
          if (outputToFile) {
            // pass the response file and the output flag on to the driver
            driverArgs = new String[2];
            driverArgs[0] = "/TEMPLATE=" + args[1];
            driverArgs[1] = "/OUTPUT_TO_FILE";
          }
          else { // only one argument to pass so no need for second string
            driverArgs = new String[1];
            driverArgs[0] = "/TEMPLATE=" + args[1];
          }
          Driver driver = new Driver(driverArgs);
        }
    }
    catch(Exception e)
    {
        Util.mlog("RemoveModule:failed", e);
        status = 1;
    }
    finally
    {
      // exit only if we are not writting to a file
      if (!outputToFile)
        System.exit(status);
    }
  }
}
