/*
 * Gives the util package the SHA-256 hex digest by delegating to CommonUtils.encrypt.
 */
package app.util;

import app.core.util.CommonUtils;

public class CryptoUtil {

    /** The same hash as CommonUtils.encrypt, so both sides of an integrity check agree. */
    public static String encrypt(String value) {
        return CommonUtils.encrypt(value);
    }
}
