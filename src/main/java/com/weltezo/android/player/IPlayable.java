/*
 * Describes a playable item whose progress, duration and playing flag can be read and updated.
 */
package com.weltezo.android.player;

public interface IPlayable {

    String playId();

    String name();

    String url();

    int progress();

    void progress(int progress);

    long duration();

    void duration(long duration);

    boolean playing();

    void playing(boolean playing);

    void reset();

    int getPlayState();

    /**
     * Equal by reference or by case-insensitive playId; two nulls match.
     */
    static boolean same(IPlayable first, IPlayable second) {
        return first == second || (first != null && second != null && first.playId().equalsIgnoreCase(second.playId()));
    }
}
