/*
 * Turns a password into its UTF-8 bytes encoded as Base64 on a single line, the form sent as the
 * password parameter.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class APIHelper {
    public static String encodePassword(String password) {
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
