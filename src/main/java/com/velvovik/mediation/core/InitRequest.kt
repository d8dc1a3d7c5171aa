/*
 * The initialization of one adapter. A failure keeps the error for later loads and retries after
 * the adapter's timeout, which doubles with each failure; success clears the error.
 */
package com.velvovik.mediation.core

import ads.AdError
import com.velvovik.internal.mediation.AdapterConfig
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler

internal class InitRequest(private val adapter: MediationAdapter) {

    fun isTestMode(): Boolean = Services.isTestMode()

    /** Starts the initialization now. */
    fun initEarly() {
        adapter.initAds(this)
    }

    fun onSuccess() {
        adapter.config.lastError = null
        adapter.config.status = AdapterConfig.READY
    }

    fun onFailure(error: AdError) {
        val config = adapter.config
        config.lastError = error
        if (config.status == AdapterConfig.FAILED) return
        config.status = AdapterConfig.FAILED
        val delay = config.timeout
        config.timeout = (delay * 2).coerceAtMost(AdapterConfig.MAX_TIMEOUT)
        CASHandler.postDelayed(delay) { config.prepareInit(config.casId, null)?.initEarly() }
    }
}
