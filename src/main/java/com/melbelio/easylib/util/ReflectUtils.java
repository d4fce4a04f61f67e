/*
 * Reads the first generic type argument that a class passes to its superclass, and returns null
 * when there is none.
 */
package com.melbelio.easylib.util;

import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ReflectUtils {

    // 获取父类的第一个泛型参数类型
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> Class<T> getSuperTypeArgument(Class clazz) {
        Type type = clazz.getGenericSuperclass();

        if (!(type instanceof ParameterizedType)) {
            Log.w("ReflectUtil", String.format("clazz '%s' is has no generic parameter", clazz));
            return null;
        }

        Type[] types = ((ParameterizedType) type).getActualTypeArguments();
        if (types.length == 0) {
            return null;
        }
        try {
            // For a class Foo extends Base<String> this returns String.class. If the argument is
            // itself parameterized, such as List<String>, the cast throws and null is returned.
            return (Class<T>) types[0];
        } catch (Exception cause) {
            cause.printStackTrace();
        }
        return null;
    }
}
