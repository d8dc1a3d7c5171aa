/*
 * Collects the SDK's event codes (failed sources, revenue drops, missing prices) until the next
 * configuration request carries them to the server.
 */
package com.velvovik.internal.services

import android.util.Log
import cas.CasSdk
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.RemoteConfigListener
import com.velvovik.sdk.AdFormat
import org.json.JSONArray
import org.json.JSONObject

internal class EventsService : RemoteConfigListener {
    @Volatile
    var enabled = true
    private var pending = JSONArray()

    fun report(code: Int, casId: String, networkId: Int, format: AdFormat, message: String?) {
        if (!enabled) return
        val event = JSONObject().put("code", code).put("casId", casId)
            .put("network", MediationNetwork.byIndex(networkId).label).put("format", format.label)
            .put("message", message)
        synchronized(this) {
            if (pending.length() >= MAX_EVENTS) pending.remove(0)
            pending.put(event)
        }
        if (CasSdk.settings.debugMode) Log.println(Log.DEBUG, "CAS.AI", "Events: $event")
    }

    /** The events so far, which are then cleared. */
    @Synchronized
    fun takeAll(): JSONArray = pending.also { pending = JSONArray() }

    override fun onRemoteConfig(adapter: MainAdAdapter) {
        enabled = adapter.config.getBoolean("events_enabled")
    }

    private companion object {
        const val MAX_EVENTS = 100
    }
}
