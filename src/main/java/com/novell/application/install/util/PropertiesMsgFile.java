package com.novell.application.install.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Wrapper for properties files used to store user message (versus log/debug
 * messages).
 */
public class PropertiesMsgFile {
    protected static Hashtable bundleCache = new Hashtable();

    protected static Hashtable propertiesCache = new Hashtable();

    // Resources are in a ResourceBundle by default.
    // For updates, the Properties class is used instead, closely
    // mimicking the resource bundle.
    protected java.util.ResourceBundle resourceBundle;

    protected InstallLocale locale;

    protected boolean usesProperties = false;

    protected Properties props = null;

    protected String rootName;

    protected boolean createFlag;

    private static boolean debugFlag = false;

    public static final String DEFAULT_PROP_FILE = "NIMsg";

    public PropertiesMsgFile() {
        loadMsgFile(InstallLocale.getDefault(), DEFAULT_PROP_FILE);
    }

    public PropertiesMsgFile(String name) {
        loadMsgFile(InstallLocale.getDefault(), name);
    }

    public PropertiesMsgFile(InstallLocale locale, String name) {
        loadMsgFile(locale, name);
    }

    public PropertiesMsgFile(InstallLocale locale, String name, String osType) {
        String platformSpecificName = name;
        if (osType != null && !osType.equals("")) {
            platformSpecificName = new StringBuffer().append(
                    platformSpecificName).append(osType).toString();
        }
        loadMsgFile(locale, platformSpecificName);
    }

    /**
     * Gets message corresponding to the specified key. The message is not
     * formatted. To format, any arguments required to complete the message
     * should be passed to the parameterized version of getMessage.
     * 
     * @param key
     *            Key of message to retrieve
     * @return Message specified by key
     */
    public String getMessage(String key) {
        debug("PropertiesMsgFile.getMessage: " + key + ", "
                + getMessage(key, true));
        return getMessage(key, true);
    }

    public String getMessage(String key, Object[] params) {
        String temp = getMessage(key);
        // Identity comparison works because the one-argument getMessage returns the key object
        // itself when nothing is found, so an unknown key is returned unformatted rather than
        // passed through MessageFormat.
        if (temp == key) {
            return key; // no message found!
        }
        return formatString(temp, params);
    }

    public synchronized String getMessage(String key, boolean useKey) {
        String temp = null;
        if (key == null) {
            return null;
        }
        try {
            if (usesProperties) {
                temp = props.getProperty(key);
            } else {
                if (resourceBundle == null) {
                    temp = null;
                } else {
                    temp = resourceBundle.getString(key);
                }
            }
        } catch (MissingResourceException mre) {
            // Missing key is handled below.
        }
        // With useKey true a missing message never yields null; the key text is returned instead,
        // so callers cannot tell a missing message from one whose text equals its key except by
        // identity.
        if ((temp == null) && useKey) { // Still not found, fall back to key.
            return key;
        }
        return temp;
    }

    public static String formatString(String pattern, Object[] params) {
        return MessageFormat.format(replaceApostraphes(pattern), params);
    }

    // Doubles single apostrophes so MessageFormat keeps them as literals;
    // already doubled ones are left as they are.
    private static String replaceApostraphes(String pattern) {
        StringBuffer stringbuffer = new StringBuffer(pattern);
        int length = stringbuffer.length();
        for (int j = 0; j < length; j++) {
            // Each lone apostrophe is doubled and the index skips past the pair, so "it's" becomes
            // "it''s" and prints as "it's"; an existing pair "''" is stepped over unchanged, so an
            // already escaped quote stays one literal quote.
            if (stringbuffer.charAt(j) == '\'') {
                if (j + 1 < length) {
                    if (stringbuffer.charAt(j + 1) != '\'') {
                        stringbuffer.insert(j, '\'');
                        length = stringbuffer.length();
                        j++;
                    } else {
                        j++;
                    }
                } else {
                    // A trailing apostrophe is doubled as well; the loop bound is not refreshed
                    // here, so the scan stops at the inserted quote.
                    stringbuffer.insert(j, '\'');
                }
            }
        }
        return stringbuffer.toString();
    }

    private synchronized void loadMsgFile(InstallLocale locale,
            String propertiesRootName) {

        // Check cache
        String msgFileKey;
        debug("PropertiesMsgFile.loadMsgFile: locale=" + locale
                + ", propFileName=" + propertiesRootName + ".");

        rootName = propertiesRootName;
        this.locale = locale;
        // The cache key combines locale and root name, for example "en_US:NIMsg", so the same file
        // under another locale gets its own entry.
        msgFileKey = new StringBuffer().append(locale.toString()).append(":")
                .append(rootName).toString();

        Properties cachedProperties = null;
        resourceBundle = null;
        // The properties cache is checked before the bundle cache because once a file has been
        // converted for editing, all later instances for the same key must see the edited
        // Properties and not the original bundle.
        cachedProperties = (Properties) propertiesCache.get(msgFileKey);
        if (cachedProperties != null) {
            debug("Found msg file " + msgFileKey + " in properties cache.");
            props = cachedProperties;
            usesProperties = true;
            return;
        }
        resourceBundle = (ResourceBundle) bundleCache.get(msgFileKey);
        if (resourceBundle != null) {
            debug("Found msg file " + msgFileKey + " in bundle cache.");
            return;
        }
        // Not found in cache, so load resource bundle.
        try {
            // Coming from bin - ../data contains resources.
            debug("Loading ../data/" + rootName
                    + " properties file.  Assumes bin is current directory.");
            // Bundle names are tried in a fixed order, from a relative data directory through the
            // plain name to the package-qualified name; the first one found wins, so a file in an
            // earlier location hides later ones.
            resourceBundle = ResourceBundle.getBundle("../data/" + rootName,
                    locale.getLocale());
        } catch (MissingResourceException mre) {
            try {
                debug("Loading data/" + rootName
                        + " properties file.  Assumes NIS30 is current directory.");
                resourceBundle = ResourceBundle.getBundle("data/" + rootName,
                        locale.getLocale());
            } catch (MissingResourceException mre2) {
                try {
                    debug("Loading " + rootName
                            + " properties file.  Assumes NIS30 is current directory.");
                    resourceBundle = ResourceBundle.getBundle(rootName,
                            locale.getLocale());
                } catch (MissingResourceException mre3) {
                    // Couldn't find properties file.
                    try {
                        // Load properties from the package location.
                        resourceBundle = ResourceBundle.getBundle(
                                "com.novell.application.install." + rootName,
                                locale.getLocale());
                        debug("Loaded properties from com.novell.application.install."
                                + rootName);
                    } catch (MissingResourceException mre4) {
                        // When every lookup fails, the first exception is printed and
                        // resourceBundle stays null, so getMessage then returns the key itself.
                        mre.printStackTrace();
                    }
                }
            }
        }
        if (resourceBundle != null) {
            debug("Put msg file " + msgFileKey + " in bundle cache.");
            bundleCache.put(msgFileKey, resourceBundle);
        }
    }

    /**
     * Starts an empty Properties with no contents migrated, so a later putMessage and save write
     * only the new entries.
     */
    public void initialize() {
        convertToProperties(false);
        createFlag = true;
    }

    /**
     * Convert/migrate contents from resource bundle to properties. Once
     * migrated, there is no way to reverse. In other words, 'usesProperties'
     * goes to true.
     */
    protected void convertToProperties(boolean migrateContents) {
        String cacheKey;

        // The conversion is one-way and runs at most once per instance; later calls keep the
        // existing Properties and any edits.
        if (usesProperties) {
            return;
        }
        props = new Properties();
        if ((resourceBundle != null) && migrateContents) {
            for (Enumeration en = resourceBundle.getKeys(); en
                    .hasMoreElements();) {
                String key = (String) en.nextElement();
                props.put(key, resourceBundle.getString(key));
            }
        }

        cacheKey = new StringBuffer().append(locale.toString()).append(":")
                .append(rootName).toString();
        // The bundle entry is dropped and the Properties is shared through the static cache, so
        // other instances created later for the same locale and name pick up these edits.
        bundleCache.remove(cacheKey);
        resourceBundle = null;

        propertiesCache.put(cacheKey, props);
        usesProperties = true;
        debug("Put msg file " + cacheKey + " in properties cache.");
    }

    public synchronized void putMessage(String key, String value) {
        // The first write copies every bundle entry into Properties so that existing messages
        // survive the switch.
        convertToProperties(true);
        debug("PropertiesMsgFile.putMessage: " + key + ", " + value);
        props.put(key, value);
    }

    public synchronized void saveMessageFile() throws IOException {
        String fileName = null;
        FileOutputStream fos;

        // Nothing is written while messages still come from the read-only bundle.
        if (!usesProperties) {
            return;
        }
        // The file name holds only the root name, not the locale, and the path is relative to the
        // working directory.
        fileName = new StringBuffer().append(rootName).append(".properties")
                .toString();
        fos = new FileOutputStream(fileName);
        debug("Saving properties file " + fileName);
        props.save(fos, "Acme install properties file.");
        fos.close();
    }

    /**
     * Gets message corresponding to the specified key. The message is not
     * formatted. To format, any arguments required to complete the message
     * should be passed to the parameterized version of getMessage.
     * 
     * @param key
     *            Key of message to retrieve
     * @param oldValue
     *            Ignored
     * @return Message specified by key
     */
    public synchronized String getMessage(String key, String oldValue) {
        // oldValue has no effect on the lookup.
        return getMessage(key);
    }

    public String getMessage(String key, String oldValue, Object[] params) {
        return getMessage(key, params);
    }

    private String getPropFileName() {
        return new StringBuffer().append(rootName).append("_").append(
                locale.toString()).append(".properties").toString();
    }

    public static void debug(String message) {
        if (debugFlag) {
            System.out.println("PropertiesMsgFile: " + message);
        }
    }

    public static void setDebugFlag(boolean debugFlag) {
        PropertiesMsgFile.debugFlag = debugFlag;
    }

    /**
     * Test method.
     */
    public static void main(String args[]) {
        PropertiesMsgFile msgFile = new PropertiesMsgFile(
                InstallLocale.getDefault(), DEFAULT_PROP_FILE, null);
        System.out.println("Message LicenseEnvelopeUI.titleText: "
                + msgFile
                        .getMessage("LicenseEnvelopeUI.titleText"));
    }
}
