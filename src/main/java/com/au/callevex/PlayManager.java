/*
 * Process-wide singleton that init registers on the default EventBus. It then receives each posted
 * PlayCommand on the main thread and passes it to a lazily created LocalPlayService. Only the
 * first init call takes effect; commands posted before init reach no subscriber here.
 */
package com.au.callevex;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.au.callevex.log.Logger2;

public class PlayManager {

    private static class Holder {
        private static PlayManager instance = new PlayManager();
    }

    private PlayManager() {
    }

    public static PlayManager getInstance() {
        return Holder.instance;
    }


    private Context context;
    private IPlayService playService;

    public void init(Context context, boolean debug) {
        if (this.context == null) {
            this.context = context;
            Logger2.setDebug(debug);
            EventBus.getDefault().register(this);
        }
    }

    private void ensurePlayService() {
        if (playService == null) {
            playService = new LocalPlayService(context);
        }
    }

    @Subscribe(threadMode  = ThreadMode.MAIN)
    public void onPlayEvent(PlayCommand cmd) {
        ensurePlayService();
        playService.execCmd(cmd);
    }



}
