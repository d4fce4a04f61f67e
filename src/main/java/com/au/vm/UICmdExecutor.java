/*
 * Single-method callback taking one command of type T to run.
 */
package com.au.vm;

/**
 * UI命令执行
 *
 */

public interface UICmdExecutor<T> {

    void exec(T cmd);

}
