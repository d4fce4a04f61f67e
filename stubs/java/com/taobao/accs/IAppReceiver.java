// Stand-in for the Taobao ACCS SDK (com.taobao.accs.IAppReceiver), which no registry serves: the
// app-level callbacks of an ACCS client, and the map from service id to service class name.
package com.taobao.accs;

import java.util.Map;

public interface IAppReceiver {
    void onBindApp(int errorCode);

    void onUnbindApp(int errorCode);

    void onBindUser(String userId, int errorCode);

    void onUnbindUser(int errorCode);

    void onSendData(String dataId, int errorCode);

    void onData(String userId, String dataId, byte[] data);

    String getService(String serviceId);

    Map<String, String> getAllServices();
}
