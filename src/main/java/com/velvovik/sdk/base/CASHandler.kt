/*
 * The SDK's threads: the main thread, one serial worker for loads and a pool for network I/O.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal object CASHandler {
    private val threads = ThreadFactory { Thread(it, "CAS.AI").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    private val worker = ScheduledThreadPoolExecutor(1, threads)
    private val io = ThreadPoolExecutor(2, 64, 30, TimeUnit.SECONDS, LinkedBlockingQueue(), threads)

    fun ioExecutor(): ThreadPoolExecutor = io

    fun isMainThread(): Boolean = Looper.myLooper() === Looper.getMainLooper()

    fun post(task: Runnable) {
        main.post(task)
    }

    /** Runs the task now when called on the main thread, otherwise posts it there. */
    fun run(task: Runnable) {
        if (isMainThread()) task.run() else post(task)
    }

    fun postDelayed(delay: Int, task: Runnable): ScheduledJob {
        main.postDelayed(task, delay.toLong())
        return ScheduledJob { main.removeCallbacks(task) }
    }

    fun execute(task: Runnable) {
        worker.execute(task)
    }

    fun executeDelayed(delay: Int, task: Runnable): ScheduledJob {
        val future = worker.schedule(task, delay.toLong(), TimeUnit.MILLISECONDS)
        return ScheduledJob { future.cancel(false) }
    }

    /** Runs the block on the I/O pool and waits for its result at most timeout ms, else null. */
    fun <T> waitFor(timeout: Long, block: () -> T?): T? {
        val future = io.submit(Callable(block))
        return try {
            future.get(timeout, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            future.cancel(true)
            null
        }
    }
}
