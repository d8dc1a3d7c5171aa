/*
 * Runs ad load requests one at a time. A successful completion starts the next pending request
 * that has a callback, and an error fails everything pending. All state is guarded by lock. The
 * next load is posted to CASHandler, and failure callbacks run after the lock is released.
 */
package com.velvovik.internal.content

import ads.AdError
import android.util.Log
import cas.CasSdk
import com.velvovik.internal.mediation.MediationChain
import com.velvovik.mediation.api.AdLoadListener
import com.velvovik.sdk.base.CASHandler

internal class RequestQueue {

    val lock = Any()
    /**
     * The request whose completion is expected next; null when the queue is idle.
     */
    var currentRequest: AdRequest? = null
    var pendingQueue = ArrayDeque<AdRequest>()
    /**
     * Callbacks of requests still in flight; a stale completion removes its own.
     */
    var activeCallbacks = ArrayList<Any>()

    fun onRequestCompleted(completed: AdRequest, error: AdError?) {
        if (error != null) {
            cancelAll(error)
            return
        }
        synchronized(lock) {
            // A completion from a request other than the active one, while the active one still
            // has a callback, counts as stale and does not advance the queue.
            if (currentRequest != null && (completed !== currentRequest)
                && currentRequest?.callback != null) {
                if (CasSdk.settings.debugMode)
                    Log.println(
                        Log.VERBOSE,
                        "CAS.AI",
                        completed.getLogTag() + ": Load queue completed not active request"
                    )
                completed.callback?.let { activeCallbacks.remove(it) }
                return
            }
            var candidate: AdRequest? = null
            if (pendingQueue.isEmpty()) {
                if (CasSdk.settings.debugMode)
                    Log.println(
                        Log.VERBOSE,
                        "CAS.AI",
                        completed.getLogTag() + ": Load queue done with empty"
                    )
                currentRequest = null
                activeCallbacks.clear()
            } else {
                currentRequest = null
                // Requests without a callback are dropped: with pending [A without callback, B,
                // C], A is discarded, B becomes current and the log shows 1 left.
                while (!pendingQueue.isEmpty() && candidate?.callback == null) {
                    candidate = pendingQueue.removeFirst()
                    currentRequest = candidate
                }
                val next = candidate
                val callback = next?.callback
                if (next == null || callback == null) {
                    if (CasSdk.settings.debugMode)
                        Log.println(
                            Log.VERBOSE,
                            "CAS.AI", completed.getLogTag() + ": Load queue done"
                        )
                    currentRequest = null
                } else {
                    if (CasSdk.settings.debugMode)
                        Log.println(
                            Log.VERBOSE,
                            "CAS.AI", next.getLogTag() + ": Load queue " +
                                    "continue, left ${pendingQueue.size}"
                        )

                    // Posted rather than called, so the load starts outside the lock.
                    CASHandler.post { startRequest(next, callback) }
                }
            }
        }
    }

    fun cancelAll(error: AdError) {
        val toCancel: Collection<AdRequest>
        synchronized(lock) {
            // Swapping in fresh collections under the lock lets onFailure run unlocked; only
            // pending requests receive it, not the current one.
            toCancel = pendingQueue
            pendingQueue = ArrayDeque()
            activeCallbacks = ArrayList()
            currentRequest = null
        }
        for (request in toCancel) {
            request.onFailure(error)
        }
    }

    companion object {
        @JvmStatic
        private fun startRequest(request: AdRequest, adCallback: AdLoadListener) {
            MediationChain.start(request, adCallback)
        }
    }
}
