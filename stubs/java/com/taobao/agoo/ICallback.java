// Stand-in for the Taobao Agoo SDK (com.taobao.agoo.ICallback), which no registry serves: the result of
// an alias or bind call.
package com.taobao.agoo;

public abstract class ICallback {
    public abstract void onSuccess();

    public abstract void onFailure(String errorCode, String errorMessage);
}
