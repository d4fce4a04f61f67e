// Stand-in for the UT analytics SDK (com.ut.mini.core.sign.IUTRequestAuthentication), which no registry
// serves: how analytics uploads are authenticated.
package com.ut.mini.core.sign;

public interface IUTRequestAuthentication {
    String getAppkey();
}
