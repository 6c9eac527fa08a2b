/*
 * Treats null and the zero-length string as empty; text made only of spaces counts as non-empty.
 */
package com.beltetor.sdk.utilities;

public class StringUtility {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
