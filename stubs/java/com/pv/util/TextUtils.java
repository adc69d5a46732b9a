// Stand-in for the outside DLNA SDK's TextUtils: small string helpers.
package com.pv.util;

/**
 * String helpers of the SDK.
 */
public class TextUtils {

    /**
     * @param s a string, may be null
     * @return true when s is null or has no characters
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
