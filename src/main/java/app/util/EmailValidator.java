/*
 * Checks a string against Android's EMAIL_ADDRESS pattern; matches() requires the whole string to
 * fit, not just a part of it.
 */
package app.util;

import android.util.Patterns;

public class EmailValidator {

    /**
     * True for a whole e-mail address such as "name@example.com"; false for null.
     */
    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
