/*
 * Checks the license screen of an install run: which languages it offers, which text it reads for
 * each and in which charset, and how Accept, Cancel, silent runs and products without a license
 * steer the run. Each test builds a product in a fresh temporary folder through product(), with
 * license files in per-language folders written in chosen charsets, and passes the returned
 * argument to the Driver. Runs that show windows go on their own thread, while the test thread
 * polls for windows and presses buttons through the event queue.
 */
package com.novell.application.install;

import static org.junit.Assert.*;

import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.ResponseFile;
import com.novell.application.install.util.ToolKit;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;

public class ProductLicenseAgreementTest
{
  /**
   * Each text holds characters outside ASCII, so reading a file in the wrong charset gives a
   * string that fails the comparison.
   */
  static final String EN = "LICENSE AGREEMENT \u00a9 Acme\n";
  static final String RU = "\u041b\u0418\u0426\u0415\u041d\u0417\u0418\u042f \u0441\u043e\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435\n";
  static final String ZH = "\u8bb8\u53ef\u534f\u8bae\n";
  static final String JA = "\u4f7f\u7528\u8a31\u8afe\u5951\u7d04\n";

  /**
   * A response file for an install run, silent or not, of a product whose source folder holds the
   * given files (name, text, encoding, ...).
   */
  static String product(boolean silent, String... files) throws Exception
  {
    File dir = Files.createTempDirectory("product").toFile();
    // Each call points user.home at its own new folder, so runs do not share records.
    System.setProperty("user.home", dir.getPath());
    File source = new File(dir, "source");
    source.mkdir();
    // Files come as triples of name, text and charset; for example, "RU/license.txt", RU, "cp1251"
    // stores the text in cp1251 under the RU folder.
    for (int i = 0; i < files.length; i += 3)
    {
      new File(source, files[i]).getParentFile().mkdirs();
      Files.write(new File(source, files[i]).toPath(), files[i + 1].getBytes(files[i + 2]));
    }
    // The root node is named Product, and its only source is the folder just filled.
    InstallNode root = new InstallNode("Product");
    root.addSourceLocation(new InstallLocationProxy(new FileLocation(source.getPath()), true, null, null));
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "product.ser")));
    out.writeObject(root);
    out.close();
    File rsp = new File(dir, "install.rsp");
    // The response file has no Selected Nodes section and no ProductID; only mode, silence and
    // product file are set.
    Files.write(rsp.toPath(), ("[Initialization]\nInstallationMode=Install\nSilent=" + silent + "\nProductFile="
                               + new File(dir, "product.ser") + "\n").getBytes("UTF-8"));
    // "/TEMPLATE=" is 10 characters long; the cancel test strips it with substring(10) to get the
    // path back.
    return "/TEMPLATE=" + rsp;
  }

  static String text(ProductLicenseAgreement screen)
  {
    // The license text is the first child of mll, a JTextArea.
    return ((JTextArea) screen.mll.getComponent(0)).getText();
  }

  static void select(final ProductLicenseAgreement screen, final String language) throws Exception
  {
    // invokeAndWait lets the selection and its handling finish on the event thread before the
    // caller reads the text.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { screen.dropList.setSelectedItem(language); } });
  }

  /** The first such component, with that label for a button, in a showing window (in, or one it owns). */
  static <T> T showing(Window in, Class<T> type, String label) throws Exception
  {
    // Polls up to 100 times, 100 ms apart, which is about 10 s. A null in matches any showing
    // window, and find runs again to return the match once a window holds it.
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w.isShowing() && (in == null || w == in || w.getOwner() == in) && find(w, type, label) != null)
          return find(w, type, label);
    throw new AssertionError("not shown: " + type + " " + label);
  }

  static <T> T find(Component c, Class<T> type, String label)
  {
    // A label is compared through a cast to AbstractButton, so callers pass a label only for
    // button types; a null label takes the first component of the type.
    if (type.isInstance(c) && (label == null || label.equals(((AbstractButton) c).getText())))
      return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        if (find(child, type, label) != null)
          return find(child, type, label);
    return null;
  }

  static void click(final AbstractButton b) throws Exception
  {
    // invokeLater returns without waiting for the click to be handled, so the test can go on
    // polling even while the handler has not returned, for example when it shows a modal dialog.
    SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); } });
  }

  @After
  public void endRun()
  {
    // Clears the response file the cancel test installs in ToolKit so no later test reads it.
    ToolKit.setResponseFile(null);
  }

  @Test
  public void driverInstallShowsLicenseInChosenLanguageAndAcceptGoesOn() throws Exception
  {
    final String[] args = {product(false, "EN/license.txt", EN, "UTF-8", "RU/license.txt", RU, "cp1251")};
    // Driver.main runs on its own thread because the run waits at the license screen until a
    // button is pressed.
    Thread run = new Thread(new Runnable() { public void run() { Driver.main(args); } });
    run.start();
    ProductLicenseAgreement screen = showing(null, ProductLicenseAgreement.class, null);
    Window frame = SwingUtilities.getWindowAncestor(screen);
    AbstractButton accept = find(frame, AbstractButton.class, "Accept");
    // English is selected first, and its text is shown without any choice.
    assertEquals("English", screen.dropList.getSelectedItem());
    assertEquals(EN, text(screen));

    select(screen, "Russian");
    // RU was stored in cp1251 and still matches, so the Russian folder is read in that charset.
    assertEquals(RU, text(screen));
    click(accept);
    // A run that is no longer alive after at most 10 s shows that Accept let it finish.
    run.join(10000);
    assertFalse(run.isAlive());
    assertFalse(frame.isShowing());
  }

  @Test
  public void languagesOfferedWhereTheFileIsAndReadInTheirFoldersEncoding() throws Exception
  {
    // The silent run sets up the Driver instance that the screen built below reads its product
    // from; the DE folder holds only readme.txt.
    new Driver(new String[] {product(true, "EN/license.txt", EN, "UTF-8", "DE/readme.txt", "x", "UTF-8",
                                     "RU/license.txt", RU, "cp1251", "zh_CN/license.txt", ZH, "GB2312",
                                     "JA/license.txt", JA, "UTF-8")});
    // Built directly and never shown, so selections work without a window.
    ProductLicenseAgreement screen = new ProductLicenseAgreement();
    // DE is missing because its folder has no license.txt; the rest appear in this order, not in
    // folder-name order.
    assertEquals(Arrays.asList("English", "Russian", "Japanese", "Chinese (Simplified)"), screen.dropListLang);
    select(screen, "Russian");
    assertEquals(RU, text(screen));
    select(screen, "Chinese (Simplified)");
    assertEquals(ZH, text(screen));
    select(screen, "Japanese");
    assertEquals(JA, text(screen)); // UTF-8 is tried first in every folder
    // Returns true here because the product has license files.
    assertTrue(screen.okToRegisterPanel());
  }

  @Test
  public void cancelStopsTheRunAndSilentOrNoLicenseSkipsTheScreen() throws Exception
  {
    // With no license file at all, showWizard returns true and the run goes on without the screen.
    new Driver(new String[] {product(false, "readme.txt", "x", "UTF-8")});
    assertTrue(Driver.getInstance().showWizard());
    String silent = product(true, "EN/license.txt", EN, "UTF-8");
    new Driver(new String[] {silent});
    assertTrue(Driver.getInstance().showWizard());
    // The silent run skips the screen, and the Driver's frame never shows.
    assertFalse(Driver.getInstance().getDriverUI().isShowing());

    // Reloads the silent run's response file, sets Silent=FALSE in memory and installs it in
    // ToolKit, so the next showWizard shows the screen.
    ResponseFile notSilent = new ResponseFile(silent.substring(10));
    notSilent.initialize(false, true);
    notSilent.putString("Initialization", "Silent", "FALSE");
    ToolKit.setResponseFile(notSilent);
    // A one-element array lets the anonymous Runnable hand back the result of showWizard.
    final boolean[] goOn = {true};
    Thread run = new Thread(new Runnable() { public void run() { goOn[0] = Driver.getInstance().showWizard(); } });
    run.start();
    JFrame frame = Driver.getInstance().getDriverUI();
    // Cancel is pressed first, then Yes on the confirmation; both are searched in the frame or the
    // windows it owns.
    click(showing(frame, AbstractButton.class, "Cancel"));
    click(showing(frame, AbstractButton.class, "Yes"));
    run.join(10000);
    assertFalse(run.isAlive());
    // false from showWizard means the run stops.
    assertFalse(goOn[0]);
  }
}
