/*
 * App-open screen ad that adds a config check for direct loading; its ready and load-failure
 * handlers only defer to ScreenAd.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import ads.AdError
import com.velvovik.internal.content.AdSourceDescriptions
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.RemoteConfigData
import com.velvovik.internal.mediation.SourceAdapter
import com.velvovik.internal.mediation.SourceStates
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat

internal class AppOpenAd(context: Context, casId: String) : ScreenAd(context, casId, AdFormat.APP_OPEN) {

    override fun onAdReady(ad: MediationAd) {
        super.onAdReady(ad)
    }

    override fun onLoadFailed(error: AdError) {
        super.onLoadFailed(error)
    }

    /**
     * Accepts only the APP_OPEN format with no adapter at that format's index and a path
     * containing '/'. It then resolves the default AdSource. An EMPTY state logs a description and
     * rejects the config; any other state is recorded on the content with the path and a new
     * SourceAdapter.
     */
    override fun useDirectLoader(config: RemoteConfigData): Boolean {
        val format = content.adFormat
        if (format != AdFormat.APP_OPEN) {
            return false
        }
        if (config.adapters[format.index] != null) {
            return false
        }
        val path = config.path ?: return false
        if (path.indexOf('/') < 0) {
            return false
        }
        val factory = AdSource.defaultInstance
        val state = factory.resolveState(requireFactoryClass = true)
        if (state == SourceStates.EMPTY) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: " + AdSourceDescriptions.describe(factory))
        } else {
            // The content is changed only on the accepting path, so a rejected config leaves it
            // untouched.
            content.sourceAdapter = SourceAdapter(factory, "Direct", 12)
            content.path = path
            content.sourceState = state
            return true
        }
        return false
    }
}
