// Stand-in for Google Analytics v3 (MapBuilder): builds the parameters of an app view or an event.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Chained puts fill a parameter map, skipping null values; build hands back a copy each call.
 */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<>();

    public static MapBuilder createAppView() {
        return new MapBuilder().put(Fields.HIT_TYPE, "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put(Fields.HIT_TYPE, "event").put(Fields.EVENT_CATEGORY, category)
                .put(Fields.EVENT_ACTION, action).put(Fields.EVENT_LABEL, label)
                .put(Fields.EVENT_VALUE, value == null ? null : value.toString());
    }

    public MapBuilder put(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
