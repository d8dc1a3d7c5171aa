/*
 * Logs ad revenue through the app's analytics SDK (Firebase Analytics), reached by reflection.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Bundle
import com.velvovik.internal.InternalUtils
import java.lang.reflect.Method

internal class AnalyticsService(private val sdk: Any, private val logEvent: Method) {

    /**
     * Logs the impression's value times the scale: the standard event "ad_impression" and the
     * custom event "ad_revenue", each where asked.
     */
    fun logAdRevenue(
        networkName: String, format: String, unitId: String?, revenue: Double,
        scale: Float, custom: Boolean, standard: Boolean
    ) {
        val params = Bundle().apply {
            putString("ad_source", networkName)
            putString("ad_format", format)
            putString("ad_unit_name", unitId)
            putDouble("value", revenue * scale)
            putString("currency", "USD")
        }
        if (standard) logEvent.invoke(sdk, "ad_impression", params)
        if (custom) logEvent.invoke(sdk, "ad_revenue", params)
    }

    companion object {
        @JvmStatic
        fun create(context: Context): AnalyticsService? {
            val clazz = InternalUtils.findClass("com.google.firebase.analytics.FirebaseAnalytics") ?: return null
            val sdk = clazz.getMethod("getInstance", Context::class.java).invoke(null, context) ?: return null
            return AnalyticsService(sdk, clazz.getMethod("logEvent", String::class.java, Bundle::class.java))
        }
    }
}
