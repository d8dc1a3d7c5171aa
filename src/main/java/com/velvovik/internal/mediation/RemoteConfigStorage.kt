/*
 * Where a configuration comes from before the server answers: the cache of the last answer in
 * shared preferences, or the copy that the app ships as the asset cas_config_<storage key>.json.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.sdk.AdFormat
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

internal object RemoteConfigStorage {
    private const val PREFERENCES = "com.velvovik.ads.config"

    @JvmStatic
    fun loadCached(context: Context, key: String): RemoteConfigData? =
        context.getSharedPreferences(PREFERENCES, 0).getString(key, null)?.let { parse(it, "Cache") }

    @JvmStatic
    fun save(context: Context, key: String, text: String) {
        context.getSharedPreferences(PREFERENCES, 0).edit().putString(key, text).apply()
    }

    @JvmStatic
    fun loadBundled(context: Context, key: String): RemoteConfigData? = try {
        context.assets.open("cas_config_$key.json").bufferedReader().use { parse(it.readText(), "Bundle") }
    } catch (e: IOException) {
        null
    }

    /** One Demo unit in group Core for each full-screen format, weighted for its own format only. */
    @JvmStatic
    fun createTestConfig() = RemoteConfigData("Test").apply {
        val formats = listOf(AdFormat.INTERSTITIAL, AdFormat.REWARDED, AdFormat.APP_OPEN)
        formats.forEachIndexed { i, format ->
            units += AdSource(MediationNetwork.DEMO, "Demo${format.label}", "Core", null)
            formatWeights[format.index] = FloatArray(formats.size) { if (it == i) 1f else 0f }
        }
    }

    private fun parse(text: String, source: String): RemoteConfigData? = try {
        RemoteConfigData.parse(JSONObject(text), source)
    } catch (e: JSONException) {
        Log.println(Log.WARN, "CAS.AI", "$source configuration is invalid: ${e.message}")
        null
    }
}
