// Stand-in for the UT analytics SDK (com.ut.mini.UTHitBuilders), which no registry serves: builders of
// the property maps sent through UTTracker.send. A control hit carries its page and control name, a
// custom hit its event name and page.
package com.ut.mini;

import java.util.LinkedHashMap;
import java.util.Map;

public class UTHitBuilders {
    public static final String FIELD_HIT_TYPE = "_hit_type";
    public static final String FIELD_PAGE = "_field_page";
    public static final String FIELD_CONTROL_NAME = "_field_control_name";
    public static final String FIELD_EVENT_NAME = "_field_event_name";

    public static class UTHitBuilder {
        protected final Map<String, String> hit = new LinkedHashMap<>();

        public UTHitBuilder setProperty(String key, String value) {
            if (key != null) {
                hit.put(key, value);
            }
            return this;
        }

        public UTHitBuilder setProperties(Map<String, String> properties) {
            if (properties != null) {
                hit.putAll(properties);
            }
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(hit);
        }
    }

    public static class UTControlHitBuilder extends UTHitBuilder {
        public UTControlHitBuilder(String pageName, String controlName) {
            hit.put(FIELD_HIT_TYPE, "control");
            hit.put(FIELD_PAGE, pageName);
            hit.put(FIELD_CONTROL_NAME, controlName);
        }
    }

    public static class UTCustomHitBuilder extends UTHitBuilder {
        public UTCustomHitBuilder(String eventName) {
            hit.put(FIELD_HIT_TYPE, "custom");
            hit.put(FIELD_EVENT_NAME, eventName);
        }

        public UTCustomHitBuilder setEventPage(String pageName) {
            hit.put(FIELD_PAGE, pageName);
            return this;
        }
    }
}
