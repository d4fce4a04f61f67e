package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * 用于字段/字段代理实现增量更新特性
 */
public interface IncrementalUpdate {
}
