package kd.fi.fa.business.utils;

/**
 * Fixed-asset helpers shared by the bill operations.
 */
public class FaUtils {

    /** Initial capacity for a hash map or set that holds the given count at the 0.75 load factor. */
    public static int getInitialCapacity43(int count) {
        return count * 4 / 3 + 1;
    }
}
