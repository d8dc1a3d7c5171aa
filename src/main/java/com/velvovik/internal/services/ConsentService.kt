/*
 * The user's consent status and the app's consent flow. While a flow is set and the status is
 * still unknown where consent is required, work waits for the flow; setStatus runs it.
 */
package com.velvovik.internal.services

import com.velvovik.internal.mediation.RemoteConfigData
import com.velvovik.sdk.base.CASHandler

internal class ConsentService {
    /** 0 unknown, 1 not required, 3 obtained, 11 failed. */
    @Volatile
    var status = 0
        private set
    @Volatile
    var flow: ConsentFlow? = null
    private var waiting: Runnable? = null

    fun setStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        this.status = status
        val task = synchronized(this) { waiting.also { waiting = null } }
        task?.let { CASHandler.post(it) }
        listener?.onConsentFlowDismissed(status)
    }

    /** True when the flow should be shown before the configuration is applied. */
    fun showIfRequired(data: RemoteConfigData): Boolean = awaitsFlow()

    @Synchronized
    fun postpone(task: Runnable): Boolean {
        if (!awaitsFlow()) return false
        waiting = task
        return true
    }

    private fun awaitsFlow() = flow != null && status == 0 && Services.privacy.isConsentRequired()
}

/** The app's consent form; the app reports its outcome through ConsentService.setStatus. */
internal class ConsentFlow(val dismissListener: OnDismissListener?) {
    fun interface OnDismissListener {
        fun onConsentFlowDismissed(status: Int)
    }
}
