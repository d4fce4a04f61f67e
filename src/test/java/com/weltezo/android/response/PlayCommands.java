package com.weltezo.android.response;

import com.au.callevex.PlayCommand;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Sees the play commands the page sends while a test runs; they go on to PlayManager and the player as well.
 */
public class PlayCommands {
    final List<PlayCommand> sent = new ArrayList<>();

    static PlayCommands capture() {
        PlayCommands c = new PlayCommands();
        EventBus.getDefault().register(c);
        return c;
    }

    @Subscribe
    public void onPlayEvent(PlayCommand cmd) {
        sent.add(cmd);
    }

    void release() {
        EventBus.getDefault().unregister(this);
    }
}
