// Stand-in for the Taobao Security Guard SDK
// (com.taobao.wireless.security.sdk.initialize.IInitializeComponent), which no registry serves.
package com.taobao.wireless.security.sdk.initialize;

import android.content.Context;

public interface IInitializeComponent {

    interface IInitFinishListener {
        void onSuccess();

        void onError();
    }

    void registerInitFinishListener(IInitFinishListener listener);

    void initializeAsync(Context context);
}
