/*
 * Decides whether a class is a primitive or boxed type, and whether an actual argument type may be
 * passed for a declared parameter type, treating all primitives and wrappers as interchangeable
 * with each other.
 */
package com.au.beldelix.type;

import java.util.HashSet;
import java.util.Set;

public class TypeUtil {
    // primitive and wrapper
    private static final Set<Class<?>> primitiveWrapperTypes = new HashSet<>();

    static {
        primitiveWrapperTypes.add(int.class);
        primitiveWrapperTypes.add(Integer.class);
        primitiveWrapperTypes.add(short.class);
        primitiveWrapperTypes.add(Short.class);
        primitiveWrapperTypes.add(long.class);
        primitiveWrapperTypes.add(Long.class);
        primitiveWrapperTypes.add(float.class);
        primitiveWrapperTypes.add(Float.class);
        primitiveWrapperTypes.add(double.class);
        primitiveWrapperTypes.add(Double.class);
        primitiveWrapperTypes.add(byte.class);
        primitiveWrapperTypes.add(Byte.class);
        primitiveWrapperTypes.add(boolean.class);
        primitiveWrapperTypes.add(Boolean.class);
        primitiveWrapperTypes.add(byte.class);
        primitiveWrapperTypes.add(Byte.class);
        primitiveWrapperTypes.add(char.class);
        primitiveWrapperTypes.add(Character.class);
    }

    public static boolean isPrimitiveOrWrapper(Class<?> type) {
        return primitiveWrapperTypes.contains(type);
    }

    /**
     * for example, double is compatible with Double and double, Double is compatible with double and Double.
     */
    public static boolean isCompatibleType(Class<?> param, Class<?> real) {
        // Object accepts anything, including primitive classes, which isAssignableFrom alone would
        // reject.
        if (param == Object.class) {
            return true;
        }

        // Covers exact matches, subclasses and implementations; throws NullPointerException if
        // real is null.
        if (param.isAssignableFrom(real)) {
            return true;
        }

        // Any primitive or wrapper matches any other, not only its own pair, so int is accepted
        // for a Double parameter and boolean for a long one.
        if (isPrimitiveOrWrapper(param) && isPrimitiveOrWrapper(real)) {
            return true;
        }

        return false;
    }
}
