/*
 * Snapshot of player state attached to a status-query PlayEvent.
 */
package com.au.callevex;

public class PlayState {
    public String url;

    public int state;
    public boolean loading;

    public long position;
    public long duration;
}
