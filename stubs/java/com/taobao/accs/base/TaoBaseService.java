// Stand-in for the Taobao ACCS SDK (com.taobao.accs.base.TaoBaseService), which no registry serves: the
// service an app registers per ACCS service id to receive bind results, send results and data.
package com.taobao.accs.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class TaoBaseService extends Service {

    /** Extra information that comes with a callback. */
    public static class ExtraInfo {
    }

    public abstract void onData(String serviceId, String userId, String dataId, byte[] data, ExtraInfo extraInfo);

    public abstract void onBind(String serviceId, int errorCode, ExtraInfo extraInfo);

    public abstract void onUnbind(String serviceId, int errorCode, ExtraInfo extraInfo);

    public abstract void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo extraInfo);

    public abstract void onResponse(String serviceId, String dataId, int errorCode, byte[] response, ExtraInfo extraInfo);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the named service for the stand-in ACCS client, which calls it directly instead of
     * going through the system: the instance gets the application context and onCreate.
     */
    public static TaoBaseService create(Context context, String className) throws ReflectiveOperationException {
        TaoBaseService service = (TaoBaseService) Class.forName(className).getDeclaredConstructor().newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        return service;
    }
}
