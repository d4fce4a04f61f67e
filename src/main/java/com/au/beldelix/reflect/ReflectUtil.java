/*
 * Reflection helpers that read and write fields with access checks disabled, find a declared
 * constructor by loosely matched parameter types, and collect declared fields along a class chain.
 * Failures go through Assert, so with assertions disabled they yield null, false or no constructor
 * instead of throwing. Each parameter comparison is delegated to TypeUtil.isCompatibleType.
 */
package com.au.beldelix.reflect;

import com.au.beldelix.app.Assert;
import com.au.beldelix.type.TypeUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReflectUtil {
    public static Class<?>[] emptyClassArray = new Class<?>[0];
    public static Object[] emptyObjectArray = new Object[0];

    /**
     * Returns null for a null field, and also when access fails while Assert is disabled; the cast
     * to T is unchecked.
     */
    public static <T> T getFieldValue(Object object, Field field) {
        if (field != null)
            try {
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (Throwable ex) {
                Assert.rethrow(ex);
            }
        return null;
    }

    /**
     * Returns false only when setting fails while Assert is disabled; when enabled, the failure is
     * rethrown as a RuntimeException.
     */
    public static boolean setFieldValue(Object object, Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(object, value);
            return true;
        } catch (Throwable ex) {
            Assert.rethrow(ex);
        }
        return false;
    }

    /**
     * 获得构造器
     */
    public static <T> Constructor<T> getConstructor(Class<T> clazz, Class<?>[] parameterTypes) {
        if (clazz == null) {
            Assert.assertTrueWithMessage(false, "Invalid parameter of clazz.");
            return null;
        }

        // Only constructors declared by clazz itself are searched, non-public ones included, and
        // the first match in getDeclaredConstructors order wins.
        Constructor<T>[] constructors = (Constructor<T>[]) clazz.getDeclaredConstructors();

        for (Constructor<T> constructor : constructors) {
            if (parameterTypesMatch(constructor.getParameterTypes(), parameterTypes)) {
                return constructor;
            }
        }
        return null;
    }

    private static boolean parameterTypesMatch(Class<?>[] paramTypeSources, Class<?>[] paramTypeTests) {
        // Two null arrays match, but a null array never matches a non-null one, even an empty one.
        if (paramTypeSources == null && paramTypeTests == null) {
            return true;
        }

        if (paramTypeSources == null || paramTypeTests == null) {
            return false;
        }

        if (paramTypeSources.length != paramTypeTests.length) {
            return false;
        }

        for (int i = 0; i < paramTypeSources.length; ++i) {
            if (!TypeUtil.isCompatibleType(paramTypeSources[i], paramTypeTests[i])) {
                return false;
            }
        }

        return true;
    }

    public static boolean isStaticModifier(int modifiers) {
        return Modifier.isStatic(modifiers);
    }

    /**
     * Collects fields declared by startClass and each superclass below exclusiveParent, leaving
     * out exclusiveParent's own fields; for C extends B extends A with A as the limit, this gives
     * C's fields and then B's.
     */
    public static List<Field> getFieldsUpTo(Class<?> startClass, Class<?> exclusiveParent) {
        Assert.assertTrueWithMessage(exclusiveParent.isAssignableFrom(startClass), exclusiveParent + " is not assignable from " + startClass);

        List<Field> result = null;

        Class<?> parentClass = startClass;
        while (parentClass != exclusiveParent) {
            Field[] parentFields = parentClass.getDeclaredFields();
            if (parentFields != null && parentFields.length > 0) {
                if (result == null) {
                    result = new ArrayList<>(parentFields.length);
                }
                result.addAll(Arrays.asList(parentFields));
            }
            parentClass = parentClass.getSuperclass();
        }

        return ((result == null) ? Collections.<Field>emptyList() : result);
    }
}
