/*
 * Remembers in preferences which formats the app loads for a CAS ID, and which ad view sizes (as
 * flags), so the configuration request can tell the server.
 */
package com.velvovik.internal.services

import android.content.SharedPreferences
import com.velvovik.internal.InternalUtils
import org.json.JSONArray
import org.json.JSONObject

internal object FormatUsage {
    @JvmStatic
    fun markFormat(preferences: SharedPreferences, label: String, casId: String) {
        val key = "usage_" + InternalUtils.storageKey(casId)
        val used = preferences.getStringSet(key, null) ?: emptySet()
        if (label !in used) preferences.edit().putStringSet(key, used + label).apply()
    }

    @JvmStatic
    fun markAdView(preferences: SharedPreferences, flags: Int, casId: String) {
        val key = "usage_view_" + InternalUtils.storageKey(casId)
        val used = preferences.getInt(key, 0)
        if (used or flags != used) preferences.edit().putInt(key, used or flags).apply()
    }

    @JvmStatic
    fun read(preferences: SharedPreferences, casId: String): JSONObject {
        val key = InternalUtils.storageKey(casId)
        return JSONObject()
            .put("formats", JSONArray(preferences.getStringSet("usage_$key", null) ?: emptySet<String>()))
            .put("adViews", preferences.getInt("usage_view_$key", 0))
    }
}
