/*
 * Keeps one process-wide "new reply" tip: whether it is showing, its source ("eryou" or
 * "response"), and a count of new responses. The state is restored from preferences when the
 * instance is created and written back as it changes. Observers bound through bindState are
 * notified on every updateTip call. Incoming "new_msgs" events raise an eryou tip, and
 * markResponse raises a response tip and increments the count.
 */
package com.weltezo.android.response;

import com.au.vm.Property;
import com.au.vm.utils.FromUI;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.util.PrefsStore;

import java.util.List;

public class ResponseTipManager {

    private Property<TipState> tipState;

    private ResponseTipManager() {
        tipState = new Property<>(new TipState());

        // Source and count are restored only when a tip was saved as showing; otherwise TipState
        // keeps its defaults of empty source and zero count.
        boolean hasTip = PrefsStore.getBoolean2(AppContext.getContext(), "response_has_tip", false);
        if (hasTip) {
            tipState.get().tip = true;
            tipState.get().source = PrefsStore.getStringWithDefault(AppContext.getContext(), "response_tip_source", "");
            tipState.get().newCount = PrefsStore.getInt2(AppContext.getContext(), "new_response_count", 0);
        }

        // The subscription is made once and never removed, since the instance lives for the whole
        // process.
        Messenger.getInstance().subscribe("new_msgs", this::onNewMessage);
    }

    private static class InstanceHolder {
        private static ResponseTipManager instance = new ResponseTipManager();
    }

    public static ResponseTipManager getInstance() {
        return InstanceHolder.instance;
    }

    private void onNewMessage(List newMessages) {
        Logger2.info("receive new message");
        updateTip(true, "eryou");
    }

    public void markResponse() {
        updateTip(true, "response");
    }

    public void bindState(FromUI.WatchProperty<TipState> observer) {
        if (observer != null) {
            tipState.bind(observer);
        }
    }

    public void unbindState(FromUI.WatchProperty<TipState> observer) {
        if (observer != null) {
            tipState.unbind(observer);
        }
    }

    /**
     * Hides the tip but keeps its source, so only the tip flag changes.
     */
    public void clearTip() {
        updateTip(false, tipState.get().source);
    }

    public String getTipSource() {
        return tipState.get().getSource();
    }

    public int getNewResponseCount() {
        return tipState.get().getNewCount();
    }

    public boolean hasTip() {
        return tipState.get().isTip();
    }

    /**
     * Writes zero only when the count is non-zero, which avoids a needless preference write.
     */
    public void clearNewCount() {
        if (tipState.get().getNewCount() != 0) {
            tipState.get().newCount = 0;
            PrefsStore.putInt(AppContext.getContext(), "new_response_count", 0);
        }
    }

    /**
     * Always returns true. The shared TipState is changed in place and then pushed to observers.
     * Trace: with tip=false and source="", markResponse sets tip and source, increments newCount
     * from 0 to 1, and saves all three values. A second markResponse only increments the count to
     * 2 and saves it.
     */
    private boolean updateTip(boolean tip, String source) {
        if (source == null) {
            source = "";
        }

        source = source.trim();
        TipState state = tipState.get();
        boolean tipChanged = state.tip != tip;
        // The source comparison ignores case, so "Response" after "response" is not saved again.
        boolean sourceChanged = !state.source.equalsIgnoreCase(source);
        boolean responseTip = "response".equalsIgnoreCase(source);

        state.tip = tip;
        state.source = source;

        // Only a raised "response" tip increments the count; eryou tips and clearing never change
        // it.
        if (responseTip && tip) {
            state.newCount++;
            PrefsStore.putInt(AppContext.getContext(), "new_response_count", state.newCount);
        }

        // setForce is used because the same mutated object is set back, so observers are still
        // notified.
        tipState.setForce(state);
        if (tipChanged) {
            PrefsStore.putBoolean(AppContext.getContext(), "response_has_tip", state.tip);
        }

        if (sourceChanged) {
            PrefsStore.putString(AppContext.getContext(), "response_tip_source", state.source);
        }

        return true;
    }

    public static class TipState {
        private boolean tip;
        private String source = "";
        private int newCount;

        public boolean isTip() {
            return tip;
        }

        public String getSource() {
            return source;
        }

        public int getNewCount() {
            return newCount;
        }
    }
}
