/*
 * Packs an Intent into JSON so that it can travel on as text: the action and data string sit at
 * the top level, and every extra sits under "extras".
 */
package com.beltetor.sdk.unity;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

class Utilities {
    /**
     * The intent's action, data and extras as a JSON object; absent parts are left out.
     */
    static JSONObject intentToJson(Intent intent) throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value stores nothing, which is how a missing action or data
        // string ends up absent rather than null.
        json.put("action", intent.getAction());
        json.put("data", intent.getDataString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            JSONObject extrasJson = new JSONObject();
            for (String key : extras.keySet()) {
                // wrap keeps strings, numbers and booleans, turns arrays, collections and maps
                // into JSON, and gives JSON null for a null extra; a value it cannot wrap becomes
                // null, and put then skips that key.
                extrasJson.put(key, JSONObject.wrap(extras.get(key)));
            }
            json.put("extras", extrasJson);
        }
        return json;
    }
}
