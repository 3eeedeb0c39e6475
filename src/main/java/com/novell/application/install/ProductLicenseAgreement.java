package com.novell.application.install;

import com.novell.application.install.ui.MultiLineLabel;
import com.novell.application.install.util.FileLocation;
import com.novell.application.install.util.InstallLog;
import com.novell.application.install.util.PropertiesMsgFile;
import com.novell.application.install.util.ToolKit;
import com.novell.application.install.util.XmFormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

import java.nio.charset.MalformedInputException;

/**
 * The Product License Agreement installation screen.
 *
 * @see PropertyPanel
 * @see Driver
 * @see NodeProperties
 * @see InstallerProperties
 */

public class ProductLicenseAgreement extends PropertyPanel implements ActionListener
{
    /**
     * Constructs a Product License Agreement installation screen using the help file and
     * title information in the message file.
     */
    public ProductLicenseAgreement()
    {
        this(null, null, null);
    }

    /**
     * Constructs a Product License Agreement installation screen using the specified help
     * file and title information. If you do not specify a particular help file the class
     * uses the help file name in the message file.
     *
     * @param helpFile the optional help file name. If you specify <code>null</code>, the
     *                 class uses the help file name in the message file.
     */

    public ProductLicenseAgreement(String title, String licenseAgreementFileName,
                                   String helpFile)
    {
        // The title and help file passed here are placeholders; both are replaced below once the
        // ToolKit supplies defaults for any null argument.
        super("", "licAgree.html", "licAgree");

        toolKit = new ToolKit();

        // Each null argument falls back to the value the ToolKit reads from the message file, so
        // the no-argument constructor works without any caller input.
        if (licenseAgreementFileName == null) {
            licenseAgreementFileName = toolKit.getLicenseAgreeFile();
        }

        if (helpFile == null) {
            helpFile = toolKit.getLicAgreeScreenHelp();
        }

        if (title == null) {
            title = toolKit.getLicAgreeScreenTitle();
        }

        this.licenseAgreementFileName = licenseAgreementFileName;

        setHelpFile(helpFile);
        setTitle(title);

        driver = Driver.getInstance();

        mf = toolKit.getMsgFile();

        // create the drop down list
        dropList = new JComboBox();
        dropList.setBackground(Color.white);
        dropList.setFont(toolKit.getFont());

        // If the message file has no entry for this key, getMessage hands back the key itself,
        // which is why the check below compares the result with the key to detect "no languages
        // listed".
        String languages = mf.getMessage(LBL_NLS_LANGUAGES);
        JComponent label = new JLabel(mf.getMessage(LBL_LANGUAGE_PROMPT));

        label.setFont(toolKit.getFont());

        // Current language directory, compared case-insensitively with each language's directory
        // so that language is preselected in the drop list.
        String language = mf.getMessage("Driver.LanguageDir");
        int i =0, index = -1;
        // dropListLang and dropListNLS are kept parallel: the display name and the language token
        // at the same position always describe the same language.
        dropListLang = new Vector(3,1);
        dropListNLS  = new Vector(3,1);

        if (!languages.equals(LBL_NLS_LANGUAGES))
        {
            StringTokenizer st = new StringTokenizer(languages, LANGUAGE_SEPARATOR);
            while (st.hasMoreTokens())
            {
                // Each token, such as a language code between ';' separators, forms the suffix of
                // the message keys for its display name and directory.
                String token = new String(st.nextToken());
                String languageItem = mf.getMessage(LBL_LANGUAGE + token);
                String languageDir =  mf.getMessage(LBL_SUB_DIR_LANGUAGE + token);

    // A language is offered only when findLicenseFile returns a path different from the one it was
    // given; an unchanged path is treated as "no license file for this language".
    String pLicenseFile = languageDir+"/"+licenseAgreementFileName;
    pLicenseFile = driver.findLicenseFile(pLicenseFile);
    if (!pLicenseFile.equals(languageDir+"/"+licenseAgreementFileName) ) {
      dropList.addItem(languageItem);
      dropListLang.addElement(languageItem);
      dropListNLS.addElement(token);
      // index counts only languages that were added, so it matches the combo box position and not
      // the token position.
      if (languageDir.equalsIgnoreCase(language))
        index = i;
      i++;
    }
            }

            addLanguageBox = true;
            dropList.addActionListener(this);
        }


        // From here on the field holds the resolved path, but actionPerformed later prefixes a
        // language directory to this resolved value.
        licenseAgreementFileName = driver.findLicenseFile(licenseAgreementFileName);
        // initialize the multi line text box
        strBuff = new StringBuffer();
        BufferedReader br = null;
        InputStream  fstream = null;

        try
        {
      int lineCount = 0;
      // The UTF8 reader is attempted first. The catch below only handles failure while opening or
      // building the reader; decoding errors during readLine reach the outer
      // MalformedInputException handler instead.
      try {
        // first try to read the file as UTF8
        fstream = new FileLocation(licenseAgreementFileName).getInputStream("");
        br = new BufferedReader (new InputStreamReader(fstream, StandardCharsets.UTF_8.newDecoder()));
        System.out.println("ProductLicenseAgreement.<init>:create UTF8 reader");
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("ProductLicenseAgreement.<init>:exception thrown from creating UTF8");
        //if no UTF8 reader could be created then read it with the language set encoding
        String encoding = getEncoding(language);
        if (encoding == null) {
          // no encoding setup yet, read with default
          fstream = new FileLocation(licenseAgreementFileName).getInputStream("");
          br = new BufferedReader (new InputStreamReader(fstream));
          System.out.println("ProductLicenseAgreement.<init>:reading file " +
            licenseAgreementFileName + " without specified encoding");
        } else {
          // read with specified unicode language charset
          fstream = new FileLocation(licenseAgreementFileName).getInputStream("");
          br = new BufferedReader (new InputStreamReader(fstream, encoding));
          System.out.println("ProductLicenseAgreement.<init>:reading file " +
            licenseAgreementFileName + " with encoding=" + encoding);
        }
      }
      // read in the data and append to a string buffer
      strBuff = new StringBuffer();
      // br is never null at this point, so the loop ends only when readLine returns null. Every
      // line, including the last, gets a trailing "\n".
      while (br != null)
      {
        System.out.print("A" + lineCount);
        lineCount++;
        String strLine = br.readLine();
        if (strLine == null)
          break;
        else
          strBuff.append(strLine + "\n");
      }
      br.close();

        }catch(MalformedInputException mie) {
          // The whole file is read again from the start with the language encoding, because the
          // partly decoded UTF8 text is thrown away.
          try {
            // the file could not be read as UTF8
            mie.printStackTrace();
            try { br.close(); } catch (Exception e) {}
            //try alternateEncoding now
            String encoding = getEncoding(language);
            if (encoding == null) {
              // no encoding setup yet, read with default
              fstream = new FileLocation(licenseAgreementFileName).getInputStream("");
              br = new BufferedReader (new InputStreamReader(fstream));
            } else {
              // read with specified unicode language charset
              fstream = new FileLocation(licenseAgreementFileName).getInputStream("");
              br = new BufferedReader (new InputStreamReader(fstream, encoding));
            }
            // read in the data and append to a string buffer
            strBuff = new StringBuffer();
            while (br != null)
            {
              String strLine = br.readLine();
              if (strLine == null)
                break;
              else
                strBuff.append(strLine + "\n");
            }
            br.close();
          }catch(Exception ee) {
            ee.printStackTrace();
            // If reading fails, error is set, so okToRegisterPanel returns false and the panel is
            // not registered; the text shown is whatever strBuff holds.
            error = true;
          }
        } catch(Exception e) {
          e.printStackTrace();
          Driver.log.writeLogFile(this, InstallLog.LOG_FILE, 4, 1,
                                  "Could not read the license file in ProductLicenseAgreement");
          Object[] params = new Object[1];
          params[0] = licenseAgreementFileName;
          Driver.log.writeLogFile(this, InstallLog.LOG_FILE, 1, 1,
                                  mf.getMessage(ERROR + ".NoFile", params));

            error = true;
        }
        finally {
          // the reader of the last attempt is closed, whichever way it ended
          try { if (br != null) br.close(); } catch (Exception e) {}
        }

        // The label is built even after a failed read, so it may be empty or partial.
        mll = new MultiLineLabel(strBuff.toString());

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add ("Center", mll);

        sp = new JScrollPane(p);
        p.setBorder(new BevelBorder(BevelBorder.LOWERED));

        //set default scroll amount
        sp.getVerticalScrollBar().setUnitIncrement(SCROLL_INCREMENT);
        sp.getHorizontalScrollBar().setUnitIncrement(SCROLL_INCREMENT);

        // The language prompt and box appear only when the message file lists NLS languages, even
        // if none of them passed the file check.
        if (addLanguageBox) {
            // Prompt and Box share the top row, with the prompt ending 140 pixels short of the
            // right edge. The license text fills everything from 10 pixels below the box down to
            // the bottom.
            setLayout(new XmFormLayout(
                "Prompt.top=form.top,Prompt.left=form.left,Prompt.right=" +
                "form.right-140,Box.top=form.top,Box.left=Prompt.right+5," +
                "Box.right=form.right,Text.top=Box.bottom+10,Text.left=form.left,Text.right" +
                "=form.right,Text.bottom=form.bottom"));
            add("Prompt", label);
            add("Box", dropList);
            add("Text", sp);
        }
        else {
            setLayout(new XmFormLayout("Text.top=form.top,Text.left=form.left,Text.right" +
                "=form.right,Text.bottom=form.bottom"));
            add("Text", sp);
        }

        // select the current language once the layout is complete
        try {
            if (index != -1)
                dropList.setSelectedIndex(index);
        } catch(IllegalArgumentException e) {
            dropList.setSelectedIndex(0);
            e.printStackTrace();
        }
    }

    /**
     * Checks to see if the panel should be registered. This method is called by the
     * Driver before registering the panel.
     *
     * @return <code>true</code> if <b>Error</b> is <code>false</code>;
     *         <code>false</code> otherwise.
     */
    public boolean okToRegisterPanel()
    {
        return (!error);
    }

    /**
     * Called when the user moves to this screen from another screen.
     * Refer to <a href="PropertyPanel.html#onTop( boolean )"><code>PropertyPanel.onTop(boolean)</code></a>
     * for more details.
     */
    public void onTop(boolean forward)
    {
        // While this screen is showing, the Next button reads Accept; leaving in either direction
        // puts the Next label back.
        ppm.setNextLabel(mf.getMessage(BUTTON_LABEL_ACCEPT));
    }

    /**
     * Called when the user goes back to the previous screen. Refer to
     * <a href="PropertyPanel.html#onBack()"><code>PropertyPanel.onBack()</code></a>
     * for more details.
     *
     * @return <code>true</code> always.
     */
    public boolean onBack()
    {
        ppm.setNextLabel(mf.getMessage(BUTTON_LABEL_NEXT));
        return true;
    }

    /**
     * Called when the user moves from the screen.
     * Refer to <a href="PropertyPanel.html#onNext()"><code>PropertyPanel.onNext()</code></a>
     * for more details.
     *
     * @return <code>true</code> always.
     */
    public boolean onNext()
    {
        ppm.setNextLabel(mf.getMessage(BUTTON_LABEL_NEXT));
        return true;
    }

    /**
     * Notifies the listener that a UI event occurred.
     */
    public void actionPerformed(ActionEvent event)
    {

        // Events from any source other than the language box are ignored.
        if (event.getSource() != dropList)
            return;

        String selectedLanguage = (String)dropList.getSelectedItem();

        // The display name is mapped back to its token through the parallel vectors. This assumes
        // display names are unique, since indexOf returns the first match.
        int j = dropListLang.indexOf(selectedLanguage);
        String selectedLanguageToken = (String)dropListNLS.elementAt(j);
        String subDirectoryName = mf.getMessage(LBL_SUB_DIR_LANGUAGE + selectedLanguageToken);

        // The path is built from the already resolved licenseAgreementFileName set in the
        // constructor.
        String nlsLicenseAgreementFileName = subDirectoryName + "/" + licenseAgreementFileName;
        nlsLicenseAgreementFileName = driver.findLicenseFile(nlsLicenseAgreementFileName);
        // initialize the multi line text box
        strBuff = new StringBuffer();
        BufferedReader br = null;
        InputStream  fstream = null;


  try  //load the file up with the selected language
        {
    try {
      // first try to read the file as UTF8
      fstream = new FileLocation(nlsLicenseAgreementFileName).getInputStream("");
      br = new BufferedReader (new InputStreamReader(fstream, StandardCharsets.UTF_8.newDecoder()));
    } catch (Exception e) {
      //if no UTF8 reader could be created then read it with the language set encoding
      e.printStackTrace();
      // Here the fallback encoding uses the selected language's directory, not the installer's
      // current language.
      String encoding = getEncoding(subDirectoryName);
      if (encoding == null) {
        // no encoding setup yet, read with default
        fstream = new FileLocation(nlsLicenseAgreementFileName).getInputStream("");
        br = new BufferedReader (new InputStreamReader(fstream));
      } else {
        // read with specified unicode language charset
        fstream = new FileLocation(nlsLicenseAgreementFileName).getInputStream("");
        br = new BufferedReader (new InputStreamReader(fstream, encoding));
      }
    }
    // read in the data and append to a string buffer
    strBuff = new StringBuffer();
    while (br != null)
    {
      String strLine = br.readLine();
      if (strLine == null)
        break;
      else
        strBuff.append(strLine + "\n");
    }
    br.close();
    // On success the displayed text is replaced and the method returns before the error handlers
    // run. On failure the old text stays and error is set.
    mll.setText(strBuff.toString());
    return;
        } catch(MalformedInputException mie) {
          try {
            // the file could not be read as UTF8
            mie.printStackTrace();
            try { br.close(); } catch (Exception e) {}
            //try alternateEncoding now
            String encoding = getEncoding(subDirectoryName);
            if (encoding == null) {
              // no encoding setup yet, read with default
              fstream = new FileLocation(nlsLicenseAgreementFileName).getInputStream("");
              br = new BufferedReader (new InputStreamReader(fstream));
            } else {
              // read with specified unicode language charset
              fstream = new FileLocation(nlsLicenseAgreementFileName).getInputStream("");
              br = new BufferedReader (new InputStreamReader(fstream, encoding));
            }
            // read in the data and append to a string buffer
            strBuff = new StringBuffer();
            while (br != null)
            {
              String strLine = br.readLine();
              if (strLine == null)
                break;
              else
                strBuff.append(strLine + "\n");
            }
            br.close();
       mll.setText(strBuff.toString());
            return;
          }catch(Exception ee) {
            ee.printStackTrace();
            error = true;
          }

        } catch(Exception ee) {
          ee.printStackTrace();
          Driver.log.writeLogFile(this, InstallLog.LOG_FILE, 4, 1,
                                  "Could not read the license file in ProductLicenseAgreement");
          Object[] params = new Object[1];
          params[0] = nlsLicenseAgreementFileName;
          Driver.log.writeLogFile(this, InstallLog.LOG_FILE, 1, 1,
                                  mf.getMessage(ERROR + ".NoFile", params));
            error = true;
        }
        finally {
          // the reader of the last attempt is closed, whichever way it ended
          try { if (br != null) br.close(); } catch (Exception e) {}
        }
    }

    /**
     * Returns the character encoding for the given language directory, or
     * <code>null</code> if that encoding is not supported.
     */
    public String getEncoding(String languageDir) {
      // cp1252 is the result for any directory not listed. Directory names are matched without
      // regard to case.
      String encoding = "cp1252"; // default to latin, note DEFAULT IS ANSI for CP1252
      if (languageDir.equalsIgnoreCase("RU")) {
        encoding = "cp1251";
      } else if (languageDir.equalsIgnoreCase("PL")) {
        encoding = "cp1250";
      } else if (languageDir.equalsIgnoreCase("JA")) {
        encoding = "SJIS";
      } else if (languageDir.equalsIgnoreCase("zh_CN")) {
        encoding = "GB2312";
      } else if (languageDir.equalsIgnoreCase("zh_TW")) {
        encoding = "BIG5";
      } else if (languageDir.equalsIgnoreCase("cs")) {
        encoding = "cp1250";
      }
      // make sure this encoding is supported by the runtime
      String test = "a";
      try {
        test.getBytes(encoding);
      } catch(Exception e) {
        Driver.log.writeLogFile(this, InstallLog.LOG_FILE, 1, 1, "Could not use the encoding for product license " + encoding + " falling back to cp1252");
        encoding = null;  // force to default encoding
      }
      return encoding;
    }

    private final static String  LBL_NLS_LANGUAGES = "ProductLicenseAgreement.NLSLanguages";
    private final static String  LBL_SUB_DIR_LANGUAGE = "ProductLicenseAgreement.LangDir";
    private final static String  LANGUAGE_SEPARATOR = ";";
    private final static String  LBL_LANGUAGE = "ProductLicenseAgreement.Language";
    private final static String  LBL_LANGUAGE_PROMPT = "ProductLicenseAgreement.LanguagePrompt";
    private final static String  BUTTON_LABEL_NEXT = "FeButton.Next";
    private final static String  BUTTON_LABEL_ACCEPT = "FeButton.Accept";
    private final static String  ERROR = "ProductLicenseAgreement";

    Driver       driver;
    PropertiesMsgFile mf;
    StringBuffer strBuff;
    boolean      error = false;
    boolean      firstTab = true;
    ToolKit      toolKit;
    private static final int SCROLL_INCREMENT = 28;
    MultiLineLabel mll;
    JScrollPane  sp;
    JComboBox    dropList;
    boolean      addLanguageBox = false;
    String       licenseAgreementFileName;
    Vector       dropListLang, dropListNLS;

}
