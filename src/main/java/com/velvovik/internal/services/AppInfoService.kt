package com.velvovik.internal.services

import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfigListener

/** The app's version: the configuration's "app_version" (with its A/B test variant), else the package's. */
internal class AppInfoService : RemoteConfigListener {
    @Volatile
    var appVersion: String? = null

    override fun onRemoteConfig(adapter: MainAdAdapter) {
        appVersion = adapter.config.getString("app_version") ?: try {
            Services.contextService.application()?.let {
                it.packageManager.getPackageInfo(it.packageName, 0).versionName
            }
        } catch (e: Exception) {
            null
        }
    }
}
