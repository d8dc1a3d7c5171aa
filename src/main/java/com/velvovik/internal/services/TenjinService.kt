/*
 * Reaches the Tenjin SDK, when the app includes it, by reflection: its instance for the API key
 * that the configuration gives, its impression event and its connect.
 */
package com.velvovik.internal.services

import android.content.Context
import android.util.Log
import com.velvovik.internal.CasLog
import com.velvovik.internal.StackTraces
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfigListener
import org.json.JSONObject
import java.lang.reflect.Method

internal class TenjinService : RemoteConfigListener {
    @Volatile
    var apiKey: String? = null
    @Volatile
    var sdkInstance: Any? = null
        private set
    @Volatile
    var impressionMethod: Method? = null
        private set

    /** The SDK's instance, made once; null without the class, the API key or the context. */
    fun initialize(clazz: Class<*>?): Any? {
        sdkInstance?.let { return it }
        val key = apiKey ?: return null
        val context = Services.contextService.application() ?: return null
        if (clazz == null) return null
        return try {
            val instance = clazz.getMethod("getInstance", Context::class.java, String::class.java)
                .invoke(null, context, key)
            impressionMethod = clazz.getMethod("eventAdImpression", JSONObject::class.java)
            sdkInstance = instance
            instance
        } catch (e: Throwable) {
            CasLog.log("Tenjin Service: Init failed", StackTraces.describe(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
            null
        }
    }

    fun connect() {
        val instance = sdkInstance ?: return
        try {
            instance.javaClass.getMethod("connect").invoke(instance)
        } catch (e: Throwable) {
            CasLog.log("Tenjin Service: Connect failed", StackTraces.describe(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
    }

    override fun onRemoteConfig(adapter: MainAdAdapter) {
        apiKey = adapter.config.getString("tenjin_key")
    }
}
