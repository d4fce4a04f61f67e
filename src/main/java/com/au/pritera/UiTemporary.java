/*
 * Base for observers called on the main thread; temporary only when built with true.
 */
package com.au.pritera;

public class UiTemporary implements IFromUI, ITempory {

    boolean mIsTemp;

    public UiTemporary() {

    }

    public UiTemporary(boolean isTemp) {
        mIsTemp = isTemp;
    }

    @Override
    public boolean isTempory() {
        return mIsTemp;
    }

    @Override
    public boolean fromUI() {
        return true;
    }
}
