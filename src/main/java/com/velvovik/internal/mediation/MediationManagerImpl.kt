/*
 * The library's entry for one CAS ID: it holds the interstitial and rewarded ads and starts the
 * initialization, which turns their autoload on by the flags (2 interstitial, 4 rewarded).
 */
package com.velvovik.internal.mediation

import ads.InitializationListener
import android.content.Context
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.RewardedAd
import com.velvovik.internal.services.Services
import com.velvovik.sdk.MediationManager

internal class MediationManagerImpl(
    context: Context,
    casId: String,
    val flags: Int,
    listener: InitializationListener?
) : MediationManager {

    override val managerId = casId
    val interstitial = InterstitialAd(context, casId)
    val rewarded = RewardedAd(context, casId)

    init {
        val adapter = Services.getOrCreateAdapter(context, casId)
            ?: throw IllegalStateException("Application context not found")
        adapter.manager = this
        adapter.config.prepareInit(casId, listener)?.initEarly()
    }
}
