/*
 * Parameter holder that also carries an AdSource, which AdImpression.updateSource uses when its id
 * matches.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdSource

internal class UnitExtras(
    parameters: HashMap<String, Any>?,
    override val label: String,
    val source: AdSource
) : AbstractParameters(parameters)
