/*
 * Tests login and logout, rights checks and the interactive login path against a small directory
 * that is described in a properties file in a temporary folder. The class setup writes tree LT
 * with its containers, users, passwords, rights and one server, and points a system property at
 * that file before any test runs. run() installs a response file that makes a run silent or
 * interactive, and every test starts logged out of LT. Interactive tests answer dialogs from
 * background threads that poll the open windows, fill fields and click buttons on the event thread
 * while the test thread blocks in the call that shows them.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest
{
  /**
   * Temporary folder that holds the directory description, the response file and the folder
   * standing for LS1's sys volume; RemoteNLMProxyTest assigns it too before it calls run.
   */
  static File root;

  @BeforeClass
  public static void setting() throws Exception
  {
    root = Files.createTempDirectory("login").toFile();
    File setting = new File(root, "standin.properties");
    try (FileWriter w = new FileWriter(setting))
    {
      // Admin in Acme is supervisor of Acme, while Joe in Sales.Acme has only browse and create
      // there; server LS1 sits in Sales.Acme and its sys volume maps to root/sys, written with
      // forward slashes.
      w.write("tree=LT\ncontainers=Acme,Sales.Acme\nusers=Admin,Joe\nuser.Admin.context=Acme\nuser.Admin.password=secret\n"
              + "user.Admin.rights.Acme=supervisor\nuser.Joe.context=Sales.Acme\nuser.Joe.password=joe\n"
              + "user.Joe.rights.Sales.Acme=browse,create\nservers=LS1\nserver.LS1.context=Sales.Acme\n"
              + "server.LS1.volume.sys=" + new File(root, "sys").getPath().replace('\\', '/') + "\n");
    }
    // Set once before any test, so every authenticator and location call in these tests reads this
    // description.
    System.setProperty("netware.standin", setting.getPath());
  }

  /** The response file of a run of the installer, silent or not (a silent one shows no dialog or message box). */
  static void run(boolean silent) throws Exception
  {
    File rsp = new File(root, "run.rsp");
    // The boolean is written as true or false into the Silent key, so run(false) lets dialogs and
    // message boxes show.
    Files.write(rsp.toPath(), ("[Initialization]\nInstallationMode=Install\nSilent=" + silent + "\n").getBytes());
    ResponseFile rf = new ResponseFile(rsp.getPath());
    rf.initialize(false, true);
    // From here on this response file is the one the code under test consults.
    ToolKit.setResponseFile(rf);
  }

  @Before
  public void loggedOut()
  {
    // Clears any tree session an earlier test left behind, which would otherwise make
    // isAuthenticated or getUserWithAdminRights succeed without a login; the result is ignored
    // because no session may exist.
    NSIAuthenticator.logoutFromDomain("LT");
  }

  @Test
  public void loginLogoutAndTheTreeOfAServer() throws Exception
  {
    run(true);
    // A wrong password fails and, as the next line checks, leaves the tree unauthenticated.
    assertFalse(NSIAuthenticator.loginToDomain("TREE", "LT", ".Admin.Acme", "wrong"));
    assertFalse(NSIAuthenticator.isAuthenticated("LT"));
    assertTrue(NSIAuthenticator.loginToDomain("TREE", "LT", ".Admin.Acme", "secret"));
    assertTrue(NSIAuthenticator.isAuthenticated("LT"));
    // The name comes back without the leading dot that was given at login.
    assertEquals("Admin.Acme", NSIAuthenticator.getLastIsAuthenticatedUserName());
    // Both the tree and the context of LS1 come from its server entries, independent of the
    // session.
    assertEquals("LT", NSIAuthenticator.getTreeName("LS1"));
    assertEquals("Sales.Acme", NSIAuthenticator.getServerContext("LS1"));
    // Logout reports true here because a session existed.
    assertTrue(NSIAuthenticator.logoutFromDomain("LT"));
    assertFalse(NSIAuthenticator.isAuthenticated("LT"));
    assertNull(NSIAuthenticator.getLastIsAuthenticatedUserName());
    // an unknown server has no tree and no context; an unknown tree takes no login
    assertNull(NSIAuthenticator.getTreeName("NOPE"));
    assertNull(NSIAuthenticator.getServerContext("NOPE"));
    assertFalse(NSIAuthenticator.loginToDomain("TREE", "NOTREE", ".Admin.Acme", "secret"));
  }

  @Test
  public void adminRightsFromTheStoredAdminElseFromTheLoginDialog() throws Exception
  {
    // Interactive, so the second half can show a login dialog.
    run(false);
    NSIAuthenticator auth = new NSIAuthenticator();
    auth.setTreeName("LT");
    auth.setServerName("LS1");
    auth.setServerContext(null);
    NSIAuthenticator.inited = false;
    CpData.setData("adminID", ".Admin.Acme");
    CpData.setDataUTF8(".Admin.Acme", "secret");
    // No thread answers a dialog here, so this passes only if the stored Admin and its password
    // are enough.
    assertEquals(".Admin.Acme", auth.getUserWithAdminRights(null, null));
    assertEquals("Sales.Acme", NSIAuthenticator.getServerContextVariable());

    // Joe may create in the server's context but is no supervisor there: the dialog asks
    NSIAuthenticator.logoutFromDomain("LT");
    NSIAuthenticator.inited = false;
    CpData.setData("adminID", ".Joe.Sales.Acme");
    CpData.setDataUTF8(".Joe.Sales.Acme", "joe");
    // Started before the call below, because that call blocks until the dialog it opens is
    // answered.
    Thread answer = answerLoginDialog("Acme", "Admin", "secret");
    assertEquals(".Admin.Acme", auth.getUserWithAdminRights(null, "Log in as the admin"));
    answer.join();
    // The answer from the dialog replaces the stored admin id and its password.
    assertEquals(".Admin.Acme", CpData.getData("adminID"));
    assertEquals("secret", CpData.getDataUTF8(".Admin.Acme"));
    assertEquals(".Admin.Acme", auth.getUserWithAdminRights(null, null));  // not the stored Joe, who lacks the rights
  }

  /**
   * The timeout ends the run if an expected dialog never shows, since the answering threads poll
   * without limit.
   */
  @Test(timeout = 30000)
  public void lackingRightsContinueLogsOutAndAsksForAnotherLogin() throws Exception
  {
    run(false);
    NDSLocation loc = new NDSLocation("LT/Acme");
    loc.setUser("Joe");
    loc.setUserContext("Sales.Acme");
    loc.setPassword("joe");
    assertTrue(loc.validateLogin(true));
    // validateRights first shows a message about missing rights; pressing Continue logs Joe out
    // and brings up the login dialog, which this thread then fills with Admin.
    Thread answer = new Thread(() ->
    {
      try
      {
        press("Continue");
        answerLoginDialog("Acme", "Admin", "secret").join();
      }
      catch (Exception e)
      {
        throw new AssertionError(e);
      }
    });
    answer.start();
    // Blocks while both dialogs show and succeeds once Admin is logged in.
    assertTrue(loc.validateRights(NDSLocation.OBJECT_CREATION_ACCESS));
    answer.join();
    assertEquals("Admin", loc.getUser());
    assertTrue(NSIAuthenticator.isAuthenticated("LT"));
    assertEquals("Admin.Acme", NSIAuthenticator.getLastIsAuthenticatedUserName());
  }

  /** Presses the button of that label in the window that shows it next. */
  static void press(String label) throws Exception
  {
    // Polls every 100 ms with no limit, so only the test timeout ends the wait if no such button
    // appears; hidden windows are skipped through isShowing.
    while (true)
    {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
      {
        List<Component> all = new ArrayList<Component>();
        components(w, all);
        for (Component c : all)
          if (w.isShowing() && c instanceof javax.swing.AbstractButton && label.equals(((javax.swing.AbstractButton) c).getText()))
          {
            // The click runs on the event thread, and invokeAndWait returns only after it has done
            // so.
            SwingUtilities.invokeAndWait(() -> ((javax.swing.AbstractButton) c).doClick());
            return;
          }
      }
    }
  }

  /** Fills the login dialog that shows next (its context, user and password) and chooses OK. */
  static Thread answerLoginDialog(String context, String user, String password)
  {
    Thread t = new Thread(() ->
    {
      try
      {
        LoginUIDialog dialog = null;
        // Waits until a LoginUIDialog is showing; the last one found in a pass is the one
        // answered.
        while (dialog == null)
        {
          Thread.sleep(100);
          for (Window w : Window.getWindows())
            if (w instanceof LoginUIDialog && w.isShowing())
              dialog = (LoginUIDialog) w;
        }
        List<Component> all = new ArrayList<Component>();
        components(dialog, all);
        final LoginUIDialog d = dialog;
        SwingUtilities.invokeAndWait(() ->
        {
          // Text fields are taken in depth-first component order: index 0 is the tree field, which
          // must be read-only, then 2, 3 and 4 take context, user and password, and 1 is left as
          // it is, so reordering the dialog's fields breaks these indexes.
          List<JTextField> fields = new ArrayList<JTextField>();
          for (Component c : all)
            if (c instanceof JTextField)
              fields.add((JTextField) c);
          assertFalse(fields.get(0).isEditable()); // the tree is fixed
          fields.get(2).setText(context);
          fields.get(3).setText(user);
          fields.get(4).setText(password);
          // The default button is pressed as OK would be.
          d.getRootPane().getDefaultButton().doClick();
        });
      }
      catch (Exception e)
      {
        // An error here ends only this thread; the test notices it through its own assertions or
        // its timeout.
        throw new AssertionError(e);
      }
    });
    t.start();
    return t;
  }

  /**
   * Collects every descendant depth first, each component before its own children.
   */
  static void components(Container c, List<Component> all)
  {
    for (Component child : c.getComponents())
    {
      all.add(child);
      if (child instanceof Container)
        components((Container) child, all);
    }
  }

  @Test
  public void ndsLocationLoginRightsAndContainers() throws Exception
  {
    run(true);
    NDSLocation loc = new NDSLocation("LT/Sales.Acme");
    // The context is the part of the path after the tree name and slash.
    assertEquals("Sales.Acme", loc.getContext());
    // Without a user or a session, a login that may not ask fails.
    assertFalse(loc.validateLogin(false));
    loc.setUser("Joe");
    loc.setUserContext("Sales.Acme");
    loc.setPassword("wrong");
    assertFalse(loc.validateLogin(true));
    loc.setPassword("joe");
    assertTrue(loc.validateLogin(true));
    assertTrue(loc.validateRights(NDSLocation.OBJECT_CREATION_ACCESS));
    // Joe's browse and create rights do not include schema creation.
    assertFalse(loc.validateRights(NDSLocation.SCHEMA_CREATION_ACCESS));
    assertTrue(loc.createContainer("Apps", null));
    assertTrue(Collections.list(loc.list()).contains("Apps"));
    NDSLocation apps = new NDSLocation("LT/Apps.Sales.Acme");
    // The new location needs no credentials because Joe's session on LT is still open.
    assertTrue(apps.validateLogin(false));
    assertTrue(apps.deleteContainer());
    assertFalse(Collections.list(loc.list()).contains("Apps"));

    // Joe, logged in to the tree, may not create in Acme; Admin, its supervisor, may
    NDSLocation acme = new NDSLocation("LT/Acme");
    assertFalse(acme.validateRights(NDSLocation.OBJECT_CREATION_ACCESS));
    // Logs Joe out so that Admin's login takes the tree's session.
    NSIAuthenticator.logoutFromDomain("LT");
    acme = new NDSLocation("LT/Acme");
    acme.setUser("Admin");
    acme.setUserContext("Acme");
    acme.setPassword("secret");
    assertTrue(acme.validateLogin(true));
    assertTrue(acme.validateRights(NDSLocation.OBJECT_CREATION_ACCESS));
    acme.setPath("LT/Sales.Acme");
    assertEquals("Admin", acme.getUser());                // the same tree keeps its login
    acme.setPath("OTHER/Acme");
    assertNull(acme.getUser());                           // another tree's is not this one's
  }
}
