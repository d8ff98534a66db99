/* Stand-in of the platform's login StringUtils (host platform, not rebuilt). */
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
