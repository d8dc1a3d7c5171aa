/*
 * A ScreenAd fixed to the interstitial format for one CAS ID.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.sdk.AdFormat

internal class InterstitialAd(context: Context, casId: String) :
    ScreenAd(context, casId, AdFormat.INTERSTITIAL)
