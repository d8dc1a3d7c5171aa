package com.velvovik.internal.services

import com.velvovik.internal.InternalUtils
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfigListener
import java.util.UUID

/** A random id of this install for one CAS ID, kept in preferences; the configuration may renew it. */
internal class IdentityService(casId: String) : RemoteConfigListener {
    private val key = "install_id_" + InternalUtils.storageKey(casId)

    val installId: String
        get() = Services.preferences().getString(key, null) ?: renew()

    private fun renew(): String = UUID.randomUUID().toString()
        .also { Services.preferences().edit().putString(key, it).apply() }

    override fun onRemoteConfig(adapter: MainAdAdapter) {
        if (adapter.config.getBooleanOrNull("renew_install_id") == true) renew()
    }
}
