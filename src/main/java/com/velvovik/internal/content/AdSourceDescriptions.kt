package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdSource

internal object AdSourceDescriptions {
    /** Why the source cannot load: its network's adapter is missing or paused. */
    @JvmStatic
    fun describe(source: AdSource): String =
        "The ${source.network.label} adapter (${source.network.adapterClassName}) is not available" +
                " or paused, so ${source.name} cannot load"
}
