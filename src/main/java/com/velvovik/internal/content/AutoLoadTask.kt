/*
 * The jobs an AdLoader schedules for itself; a loader that is gone by then is skipped.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationAd
import java.lang.ref.WeakReference

internal class AutoLoadTask(private val loader: WeakReference<AdLoader>) : Runnable {
    override fun run() {
        val loader = loader.get() ?: return
        loader.timer = null
        loader.loadAd(null)
    }
}

internal class LoadedCallbackTask(
    private val loader: WeakReference<AdLoader>,
    private val ad: MediationAd
) : Runnable {
    override fun run() {
        val loader = loader.get() ?: return
        loader.timer = null
        loader.onLoaded(ad)
    }
}
