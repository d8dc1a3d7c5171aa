/*
 * Reports an event code of a source to the events service and, when it is given the source,
 * disables that unit, so the next selection moves on.
 */
package com.velvovik.internal.services

import ads.AdError
import com.velvovik.internal.mediation.AdSource
import com.velvovik.sdk.AdFormat

internal class BundleSender(
    private val code: Int,
    private val casId: String,
    private val error: AdError?,
    private val networkId: Int,
    private val format: AdFormat,
    private val source: AdSource?
) : Runnable {
    override fun run() {
        Services.eventsService.report(code, casId, networkId, format, error?.message)
        if (source != null) Services.findAdapter(casId)?.disableUnit(format, source)
    }
}
