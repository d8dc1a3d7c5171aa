/*
 * Stand-in for the Tenjin SDK, which the library reaches by reflection: it keeps the app's
 * settings and queues impression events, which connect sends (here: marks as sent).
 */
package com.tenjin.android

import android.content.Context
import org.json.JSONObject

/**
 * Records settings in fields without applying them; connect, and each impression after it, moves
 * queued events to sent, or drops them when opted out.
 */
class TenjinSDK private constructor(val apiKey: String) {
    var appSubversion: Int? = null
    val optedOutParams = ArrayList<String>()
    var optedOut: Boolean? = null
    var cacheEvents: Boolean? = null
    val queued = ArrayList<JSONObject>()
    val sent = ArrayList<JSONObject>()

    fun appendAppSubversion(version: Int) {
        appSubversion = version
    }

    fun optOutParams(params: Array<String>) {
        optedOutParams += params
    }

    fun optIn() {
        optedOut = false
    }

    fun optOut() {
        optedOut = true
    }

    fun setCacheEventSetting(cache: Boolean?) {
        cacheEvents = cache
    }

    @Synchronized
    fun eventAdImpression(event: JSONObject) {
        queued += event
        if (connected) connect()
    }

    @Volatile
    var connected = false
        private set

    @Synchronized
    fun connect() {
        connected = true
        if (optedOut != true) sent += queued
        queued.clear()
    }

    companion object {
        private val instances = HashMap<String, TenjinSDK>()

        @JvmStatic
        fun getInstance(context: Context, apiKey: String): TenjinSDK =
            synchronized(instances) { instances.getOrPut(apiKey) { TenjinSDK(apiKey) } }
    }
}
