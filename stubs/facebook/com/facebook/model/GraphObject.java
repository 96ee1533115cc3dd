// Stand-in for the Facebook Android SDK 3.x (a sign-in service that cannot be had here): a graph
// API result.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    /**
     * The SDK interface has more methods than this one.
     */
    JSONObject getInnerJSONObject();
}
