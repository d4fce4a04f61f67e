/*
 * Contract for carrying out one playback command per call.
 */
package com.au.callevex;

public interface IPlayService {

    /**
     * 执行播放指令
     */
    public void execCmd(PlayCommand command);

}
