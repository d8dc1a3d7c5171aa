package com.velvovik.internal.mediation

import com.velvovik.mediation.core.InitRequest
import com.velvovik.mediation.core.MediationAdapter

/** Stands for a network whose adapter is missing or paused: it serves no format. */
internal class NoneAdapter private constructor() : MediationAdapter() {

    override fun initAds(request: InitRequest) {}

    companion object {
        @JvmField
        val instance = NoneAdapter()
    }
}
