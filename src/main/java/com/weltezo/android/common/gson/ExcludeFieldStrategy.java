/*
 * Gson exclusion strategy that skips any field carrying the runtime-retained ExcludeField
 * annotation and never skips a whole class.
 */
package com.weltezo.android.common.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * 过滤掉注解为 {@link ExcludeField} 的成员
 */

public class ExcludeFieldStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(ExcludeField.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
