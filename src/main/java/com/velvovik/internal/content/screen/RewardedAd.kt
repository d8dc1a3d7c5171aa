/*
 * A ScreenAd fixed to the rewarded format for one CAS ID.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.sdk.AdFormat

internal class RewardedAd(context: Context, casId: String) :
    ScreenAd(context, casId, AdFormat.REWARDED)
