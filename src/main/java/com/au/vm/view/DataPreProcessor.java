package com.au.vm.view;

/**
 * 辅助View Binding, 在数据应用到View之前进行预处理
 */
public interface DataPreProcessor<V> {
    /**
     * Receives the property value and returns what the view should show instead.
     */
    V process(V value);
}
