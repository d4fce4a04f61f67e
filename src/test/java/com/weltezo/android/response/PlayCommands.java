package com.weltezo.android.response;

import com.au.callevex.PlayCommand;
import com.au.callevex.PlayManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the place of PlayManager on the event bus while a test runs, keeping the play commands the
 * page sends instead of playing them (the player itself is not under test here).
 */
public class PlayCommands {
    final List<PlayCommand> sent = new ArrayList<>();
    private boolean managerWasRegistered;

    static PlayCommands capture() {
        PlayCommands c = new PlayCommands();
        c.managerWasRegistered = EventBus.getDefault().isRegistered(PlayManager.getInstance());
        if (c.managerWasRegistered) {
            EventBus.getDefault().unregister(PlayManager.getInstance());
        }
        EventBus.getDefault().register(c);
        return c;
    }

    @Subscribe
    public void onPlayEvent(PlayCommand cmd) {
        sent.add(cmd);
    }

    void release() {
        EventBus.getDefault().unregister(this);
        if (managerWasRegistered) {
            EventBus.getDefault().register(PlayManager.getInstance());
        }
    }
}
