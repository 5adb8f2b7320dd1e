/*
 * Holds a fixed version string and returns it through getVersion.
 */
package com.cd.barcode.client.sinaapi.weibo4android;

public class Version {

    private static final String VERSION = "1.2.0";
    private static final String TITLE = "Weibo4J";

    public static String getVersion() {
        return VERSION;

    }
}
