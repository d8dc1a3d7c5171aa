package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager

internal class NetworkState {
    /** Whether the device has a connected network; true while that cannot be known. */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = Services.contextService.application()
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return manager.activeNetworkInfo?.isConnected == true
    }
}
