/*
 * Started service that reacts only to the RECEIVE_RESPONSE action, which DefaultAgooService sends
 * for reply pushes, by telling ResponseTipManager that a response arrived. Binding returns null.
 */
package com.weltezo.android.message.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.weltezo.android.log.Logger2;
import com.weltezo.android.response.ResponseTipManager;

public class MainProcessService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart a service with a null intent, so it is checked before reading the
        // action.
        if (intent != null) {
            String action = intent.getAction();
            if ("weltezo.action.RECEIVE_RESPONSE".equals(action)) {
                Logger2.debug("receive response");
                ResponseTipManager.getInstance().markResponse();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
