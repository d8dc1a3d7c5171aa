/*
 * Keeps the application from whatever context attach receives and a weak reference to the last
 * resumed activity, which the lifecycle service sets; a weak reference lets a destroyed activity
 * be collected.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import java.lang.ref.WeakReference

/** The application context, with its activities tracked, and the last activity. */
internal class ContextService {
    @Volatile
    private var application: Application? = null
    val lastActivity = ActivityReference()

    fun application(): Application? = application

    fun activityContext(): Activity? = lastActivity.ref?.get()

    fun attach(context: Context) {
        val app = context.applicationContext as? Application ?: return
        // Repeat attaches with the same application return here, so the lifecycle callbacks are
        // registered only once per application.
        if (app === application) return
        application = app
        app.registerActivityLifecycleCallbacks(Services.lifecycleService)
    }

    class ActivityReference {
        @Volatile
        var ref: WeakReference<Activity>? = null
    }
}
