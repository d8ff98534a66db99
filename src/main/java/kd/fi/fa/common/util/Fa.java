package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;

/**
 * Short helpers for building property paths and selector lists.
 */
public final class Fa {

    private Fa() {
    }

    /** "a", "b" -> "a.b" */
    public static String dot(String... names) {
        return String.join(".", names);
    }

    /** "org" -> "org.id" */
    public static String id(String name) {
        return dot(name, "id");
    }

    /** "a", "b" -> "a,b" */
    public static String comma(String... names) {
        return String.join(",", names);
    }

    public static String join(String separator, String... names) {
        return String.join(separator, names);
    }

    public static String join(String[] names, String separator) {
        return String.join(separator, names);
    }

    public static SimpleDateFormat getDF() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
