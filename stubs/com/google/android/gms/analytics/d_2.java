/*
 * Stand-in for the analytics library's event builder, under the name the app calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d_2 {

    private final Map<String, String> hit = new HashMap<>();

    /** Sets the category. */
    public d_2 b(String category) {
        hit.put("category", category);
        return this;
    }

    /** Sets the action. */
    public d_2 a(String action) {
        hit.put("action", action);
        return this;
    }

    public Map<String, String> a() {
        return hit;
    }
}
