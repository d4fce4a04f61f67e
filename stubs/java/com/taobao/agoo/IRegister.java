// Stand-in for the Taobao Agoo SDK (com.taobao.agoo.IRegister), which no registry serves: the result of
// TaobaoRegister.register.
package com.taobao.agoo;

public abstract class IRegister {
    public abstract void onSuccess(String deviceToken);

    public abstract void onFailure(String errorCode, String errorMessage);
}
