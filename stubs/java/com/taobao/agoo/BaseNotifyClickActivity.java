// Stand-in for the Taobao Agoo SDK (com.taobao.agoo.BaseNotifyClickActivity), which no registry serves:
// the activity a vendor-channel notification opens. It hands the intent it is opened with to
// onMessage.
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseNotifyClickActivity extends Activity {

    public abstract void onMessage(Intent intent);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            onMessage(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        onMessage(intent);
    }
}
