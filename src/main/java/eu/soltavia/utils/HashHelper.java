/*
 * Combines an array's content hash with a class hash, weighted by 31.
 */
package eu.soltavia.utils;

import java.util.Arrays;

public final class HashHelper {

    public static int hashKey(Class<?> k, Object[] fieldValues) {
        int h = Arrays.hashCode(fieldValues);
        h = 31 * h + k.hashCode();
        return h;
    }

}
