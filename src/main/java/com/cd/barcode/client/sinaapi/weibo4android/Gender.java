/*
 * Gender values; valueOf maps MALE to "m" and any other value to "f".
 */
package com.cd.barcode.client.sinaapi.weibo4android;

public enum Gender {
    MALE, FEMALE;

    public static String valueOf(Gender gender) {
        switch (gender) {
            case MALE:
                return "m";
            default:
                return "f";
        }
    }
}
