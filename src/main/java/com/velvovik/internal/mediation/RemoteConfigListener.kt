package com.velvovik.internal.mediation

/** A service that reads its values from each configuration that the main adapter applies. */
internal interface RemoteConfigListener {
    fun onRemoteConfig(adapter: MainAdAdapter)
}
