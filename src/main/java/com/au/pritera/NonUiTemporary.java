/*
 * Base for observers called on the notifying thread; temporary only when built with true, since
 * the no-arg constructor leaves mIsTemp false.
 */
package com.au.pritera;

public class NonUiTemporary implements IFromUI, ITempory {

    boolean mIsTemp;

    public NonUiTemporary() {

    }

    public NonUiTemporary(boolean isTemp) {
        mIsTemp = isTemp;
    }

    @Override
    public boolean isTempory() {
        return mIsTemp;
    }

    @Override
    public boolean fromUI() {
        return false;
    }
}
