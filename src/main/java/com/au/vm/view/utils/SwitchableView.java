package com.au.vm.view.utils;

/**
 * A view holding an integer state that can be set directly or advanced to the next one.
 */
public interface SwitchableView {
    interface SwitchListener {
        /**
         * Notify when a new state is changed.
         */
        void onSwitch(int state);
    }
    void setState(int state, boolean notify);
    int getState();
    void switchToNextState(boolean notify);
}
