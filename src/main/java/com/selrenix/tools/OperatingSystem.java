/*
 * Tells Windows from Mac by the prefix of the os.name system property.
 */
package com.selrenix.tools;

public class OperatingSystem {

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean isMac() {
        return System.getProperty("os.name").startsWith("Mac");
    }
}
