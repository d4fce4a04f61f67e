// Stand-in for the UT analytics SDK (com.ut.mini.UTTracker), which no registry serves. It keeps in
// memory, and logs, everything it is sent: hits from send(), and pages. A page appears when its
// activity resumes (UTAnalytics watches the activities) or on pageAppearDonotSkip, and disappears when
// the activity pauses or on pageDisAppear; the disappearance records the page's name, its properties
// and how long it was shown. getSentEvents() returns the records: maps whose "_type" is "event",
// "page_appear" or "page".
package com.ut.mini;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UTTracker {
    private static final String TAG = "UTAnalytics";

    private static class PageState {
        String name;
        final Map<String, String> properties = new LinkedHashMap<>();
        boolean skip;
        boolean shown;
        long appearTime;
    }

    private final UTAnalytics analytics;
    private final Map<Object, PageState> pages = new WeakHashMap<>();
    private final List<Map<String, String>> sentEvents = new ArrayList<>();

    UTTracker(UTAnalytics analytics) {
        this.analytics = analytics;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> record = new LinkedHashMap<>();
        record.put("_type", "event");
        if (hit != null) {
            record.putAll(hit);
        }
        keep(record);
    }

    /**
     * The object's page is not recorded when its activity resumes.
     */
    public synchronized void skipPage(Object page) {
        state(page).skip = true;
    }

    public synchronized void updatePageName(Object page, String pageName) {
        state(page).name = pageName;
    }

    public synchronized void updatePageProperties(Object page, Map<String, String> properties) {
        if (properties != null) {
            state(page).properties.putAll(properties);
        }
    }

    public void pageAppearDonotSkip(Object page, String pageName) {
        synchronized (this) {
            state(page).name = pageName;
        }
        appear(page, true);
    }

    public void pageDisAppear(Object page) {
        Map<String, String> record;
        synchronized (this) {
            PageState state = pages.get(page);
            if (state == null || !state.shown) {
                return;
            }
            state.shown = false;
            record = new LinkedHashMap<>();
            record.put("_type", "page");
            record.put(UTHitBuilders.FIELD_PAGE, pageName(page, state));
            record.put("_duration_ms", String.valueOf(System.currentTimeMillis() - state.appearTime));
            record.putAll(state.properties);
        }
        keep(record);
    }

    /**
     * Everything kept so far, oldest first.
     */
    public synchronized List<Map<String, String>> getSentEvents() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> record : sentEvents) {
            copy.add(new LinkedHashMap<>(record));
        }
        return copy;
    }

    void appear(Object page, boolean evenIfSkipped) {
        Map<String, String> record;
        synchronized (this) {
            PageState state = state(page);
            if (state.skip && !evenIfSkipped) {
                return;
            }
            state.shown = true;
            state.appearTime = System.currentTimeMillis();
            record = new LinkedHashMap<>();
            record.put("_type", "page_appear");
            record.put(UTHitBuilders.FIELD_PAGE, pageName(page, state));
        }
        keep(record);
    }

    private PageState state(Object page) {
        PageState state = pages.get(page);
        if (state == null) {
            state = new PageState();
            pages.put(page, state);
        }
        return state;
    }

    private static String pageName(Object page, PageState state) {
        return state.name != null ? state.name : page.getClass().getSimpleName();
    }

    private void keep(Map<String, String> record) {
        String channel = analytics.getChannel();
        String version = analytics.getAppVersion();
        if (channel != null) {
            record.put("_channel", channel);
        }
        if (version != null) {
            record.put("_app_version", version);
        }
        synchronized (this) {
            sentEvents.add(record);
        }
        Log.i(TAG, record.toString());
    }
}
