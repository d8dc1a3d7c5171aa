/*
 * How revenue is reported, from the configuration: the flags (0x80 and 0x100 analytics events,
 * 0x200 the core scale, 0x400 and 0x800 bundled revenue, 0x1000 Tenjin) and the revenue scales;
 * and the revenue bundled so far, in thousandths of a cost per mille.
 */
package com.velvovik.internal.services

import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfigListener

internal class StatisticsService : RemoteConfigListener {
    @Volatile
    var flags = 0
    @Volatile
    var coreRevenueScale = 1f
    @Volatile
    var requiredRevenueScale = 1f
    @Volatile
    var bundleRevenue = 0L

    override fun onRemoteConfig(adapter: MainAdAdapter) {
        val config = adapter.config
        flags = config.getIntParameter("stats_flags", 0)
        coreRevenueScale = config.getString("core_revenue_scale")?.toFloatOrNull() ?: 1f
        requiredRevenueScale = config.getString("revenue_scale")?.toFloatOrNull() ?: 1f
    }
}
