/*
 * Looks texts up first in the bundle named by setBundle and loaded by load, and falls back to the
 * Reststrings bundle for keys that one lacks. The two-argument get fills MessageFormat
 * placeholders in the text it finds.
 */
package com.selrenix.rest.text;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the dialogs: an application's bundle first, then the Reststrings bundle
 */
public class Messages {

    private static final ResourceBundle REST_STRINGS = ResourceBundle.getBundle("com.selrenix.rest.strings.Reststrings");

    private static String bundleName;
    private static ResourceBundle bundle;

    public static void setBundle(String name) {
        bundleName = name;
    }

    /**
     * Call setBundle first, since ResourceBundle.getBundle rejects a null name; until load runs,
     * get uses Reststrings alone.
     */
    public static void load() {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public static String get(String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return REST_STRINGS.getString(key);
    }

    public static String get(String key, Object[] arguments) {
        return MessageFormat.format(get(key), arguments);
    }
}
