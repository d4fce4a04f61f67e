/*
 * Maps a primitive class to its zero value (false, '\0', or zero of that width), boxed in the
 * matching wrapper; any other class, wrapper classes and void included, gives null.
 */
package cn.uc.android.library.easyipc.util;

/**
 * Default values of the primitive types, returned where a primitive result is missing.
 */
public final class PrimitiveDefaults {

    private PrimitiveDefaults() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T defaultFor(Class<T> type) {
        Object value = null;
        if (type == boolean.class) {
            value = false;
        } else if (type == char.class) {
            value = '\0';
        } else if (type == byte.class) {
            value = (byte) 0;
        } else if (type == short.class) {
            value = (short) 0;
        } else if (type == int.class) {
            value = 0;
        } else if (type == long.class) {
            value = 0L;
        } else if (type == float.class) {
            value = 0f;
        } else if (type == double.class) {
            value = 0d;
        }
        // Each branch boxes to the wrapper of the matched primitive, e.g. int.class gives an
        // Integer 0, so the unchecked cast fits.
        return (T) value;
    }
}
