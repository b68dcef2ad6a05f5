package com.selrenix.rest.manager;

import java.util.prefs.Preferences;

/**
 * One node of a product's settings, kept across runs in the user's preferences
 */
public class PreferenceManager {

    private final Preferences preferences;

    private PreferenceManager(Preferences preferences) {
        this.preferences = preferences;
    }

    public static PreferenceManager getNode(String product, String node) {
        // The path is selrenix, then product, then node under the user root; missing nodes are
        // created.
        return new PreferenceManager(Preferences.userRoot().node("selrenix").node(product).node(node));
    }

    public String getValue(String key) {
        // Returns null when the key was never set.
        return preferences.get(key, null);
    }

    public void setValue(String key, String value) {
        preferences.put(key, value);
    }
}
