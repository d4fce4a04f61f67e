/*
 * Builds analytics events for the UT tracker and sends them with shared parameters. Factory
 * methods create an EventBuilder that holds either a control hit or a custom hit. Callers then
 * chain property setters, and send2 adds the user id and a fresh log id before building and
 * sending the hit. Page names can come from a PageName annotation on the calling object's class.
 * The device id used in the log id is cached in a static field.
 */
package com.weltezo.android.stat;

import android.text.TextUtils;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import java.util.HashMap;
import java.util.Map;

public class StatTracker
{
    /**
     * Returns "" for a null object or a class without the annotation. PageName is not marked
     * inherited, so an annotation on a superclass is not found here.
     */
    public static String getPageName(Object obj)
    {
        if (obj == null) {
            return "";
        }

        PageName an = obj.getClass().getAnnotation(PageName.class);
        if (an == null) {
            return "";
        }
        else {
            return an.value();
        }
    }

    public static EventBuilder newControlEvent(String pageName, String controlName)
    {
        return new EventBuilder()
                .initControlHitBuilder(pageName, controlName);
    }

    public static EventBuilder newCustomEvent(String pageName, String eventName)
    {
        return new EventBuilder()
                .initCustomHitBuilder(pageName, eventName);
    }

    /**
     * Same as newCustomEvent plus a fixed _field_event_id property. The eventId argument becomes
     * the custom event name.
     */
    public static EventBuilder newCustomEventWithId(String pageName, String eventId) {
        return new EventBuilder()
                .initCustomHitBuilder(pageName, eventId)
                .setProperty("_field_event_id", "2201");
    }

    /**
     * Unlike the reply and detail events below, the click event also records whether the item is
     * playing right now.
     */
    public static EventBuilder newSpeakClickEvent(String pageName, ShuoshuoInfo shuoshuoInfo)
    {
        EventBuilder eb = StatTracker.newControlEvent(pageName, "speak_click")
                .setLongProperty("qe_speak_id", shuoshuoInfo.publishId)
                .setPlayStatus(shuoshuoInfo);

        // A hashTagId of -1 leaves qe_topic_id out of the event. Any other value is added as a
        // string.
        if (shuoshuoInfo.hashTagId() != -1) {
            eb.setIntProperty("qe_topic_id", shuoshuoInfo.hashTagId());
        }
        return eb;
    }

    public static EventBuilder newSpeakReplyEvent(String pageName, ShuoshuoInfo shuoshuoInfo)
    {
        EventBuilder eb = StatTracker.newControlEvent(pageName, "speak_reply")
                .setLongProperty("qe_speak_id", shuoshuoInfo.publishId);

        if (shuoshuoInfo.hashTagId() != -1) {
            eb.setIntProperty("qe_topic_id", shuoshuoInfo.hashTagId());
        }
        return eb;
    }

    public static EventBuilder newSpeakDetailEvent(String pageName, ShuoshuoInfo shuoshuoInfo)
    {
        EventBuilder eb = StatTracker.newControlEvent(pageName, "speak_detail")
                .setLongProperty("qe_speak_id", shuoshuoInfo.publishId);

        if (shuoshuoInfo.hashTagId() != -1) {
            eb.setIntProperty("qe_topic_id", shuoshuoInfo.hashTagId());
        }
        return eb;
    }

    /**
     * Guarded by the synchronized getDeviceId. An empty value counts as not cached, so a null or
     * empty id from UTDevice is looked up again on the next call.
     */
    private static String cachedDeviceId = null;

    private static synchronized String getDeviceId() {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = com.ut.device.UTDevice.getUtdid(AppContext.getContext());
            if (cachedDeviceId == null) {
                cachedDeviceId = "";
            }
        }
        return cachedDeviceId;
    }

    public static class EventBuilder
    {
        /**
         * Null until an init method runs. The setters and send2 all use it, so a builder must be
         * initialized first, as the factory methods do.
         */
        private UTHitBuilders.UTHitBuilder hitBuilder;

        public EventBuilder initControlHitBuilder(String pageName, String controlName) {
            this.hitBuilder = new UTHitBuilders.UTControlHitBuilder(pageName, controlName);
            return this;
        }

        public EventBuilder initCustomHitBuilder(String pageName, String eventName) {
            // For custom hits the page name goes in through setEventPage, not through the
            // constructor.
            this.hitBuilder = new UTHitBuilders.UTCustomHitBuilder(eventName);
            ((UTHitBuilders.UTCustomHitBuilder)this.hitBuilder).setEventPage(pageName);
            return this;
        }

        public EventBuilder setProperty(String key, String value)
        {
            this.hitBuilder.setProperty(key, value);
            return this;
        }

        public EventBuilder setIntProperty(String key, int value)
        {
            return setProperty(key, String.valueOf(value));
        }

        public EventBuilder setLongProperty(String key, long value)
        {
            return setProperty(key, String.valueOf(value));
        }

        public EventBuilder setPlayStatus(IPlayable playable)
        {
            //play_status	播放状态 1:未播放 2:播放中
            return setIntProperty("qe_play_status", playable.playing() ? 2 : 1);
        }

        /**
         * Builds and sends the hit on each call, adding freshly made common parameters each time,
         * including a new log id.
         */
        public void send2()
        {
            Map<String, String> commonParams = StatTracker.getCommonParams();
            this.hitBuilder.setProperties(commonParams);
            UTAnalytics.getInstance().getDefaultTracker().send(this.hitBuilder.build());
        }
    }


    /**
     * Returns a new map on every call. qe_log_id joins the device id and the current time in
     * milliseconds with a plus sign, so device id "D" at time 1234 gives "D+1234".
     */
    public static Map<String, String> getCommonParams()
    {
        Map<String, String> commonParams = new HashMap<>();
        //添加必要参数:用户id
        commonParams.put("qe_user_id", String.valueOf(UserManager.getInstance().getUserId()));

        //qe_log_id: 设备id + 当前时间戳
        commonParams.put("qe_log_id", getDeviceId() +"+"+System.currentTimeMillis());

        return commonParams;
    }
}
