/*
 * Serializable update notice holding a target version, a download link and a force flag.
 */
package com.weltezo.android.polo;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

    private static final long serialVersionUID = -1518186557957917868L;

    // 0 不强制 1 强制更新
    public int force;
    public int version;
    public String downloadUrl;

    /**
     * Only force == 1 counts as forced; any other value, e.g. 2, reads as optional.
     */
    public boolean isForce() {
        return force == 1;
    }
}
