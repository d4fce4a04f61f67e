/*
 * Declares paired put and get overloads for float, int, long, String and boolean values by key,
 * where each get receives a caller-supplied default.
 */
package com.au.vm.data.pref;

/**
 * Pref访问器, 外界提供一个全局实例, 提供put|get的常用集
 */
public interface PrefAccessor {
    void put(String key, float val);
    float get(String key, float def);

    void put(String key, int val);
    int get(String key, int def);

    void put(String key, long val);
    long get(String key, long def);

    void put(String key, String val);
    String get(String key, String def);

    void put(String key, boolean val);
    boolean get(String key, boolean def);
}
