/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (see GoogleAnalytics): builds the
 * parameter map of a hit, with the measurement protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final HashMap<String, String> mParams = new HashMap<String, String>();

        public EventBuilder() {
            // Keys here lack the leading ampersand that the library's builders put on every
            // parameter name, as in "&t" and "&ec".
            mParams.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mParams.put("ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class ScreenViewBuilder {
        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("t", "screenview");
            return params;
        }
    }
}
