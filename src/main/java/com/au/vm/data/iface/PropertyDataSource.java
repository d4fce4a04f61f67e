/*
 * Abstracts where a property's value is stored: reads go through get and writes through set.
 */
package com.au.vm.data.iface;

/**
 * 用以为各类型属性提供支持多变Property的基础数据结构
 */
public interface PropertyDataSource<T> {
    T get();
    void set(T value);
}
