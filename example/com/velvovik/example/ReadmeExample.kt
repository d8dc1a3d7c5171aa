/*
 * The README's example. The host app (Robolectric here) starts the mediation for a CAS ID whose
 * configuration, served by a local stand-in of the configuration server, has one unit of the
 * stand-in Demo network; then it loads the interstitial, shows it from an activity, clicks and
 * closes it as a user would, and prints what the library reports at each step.
 */
package com.velvovik.example

import ads.ContentListener
import ads.ImpressionInfo
import android.app.Activity
import android.os.Looper
import android.util.Log
import cas.CasSdk
import com.velvovik.adapters.StandInAd
import com.velvovik.internal.mediation.MediationManagerImpl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReadmeExample {

    @Test
    fun run() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(
            """{"units": [{"name": "demo_interstitial", "network": "Demo", "group": "Core",
                           "settings": {"cpm": 2.5}}],
                "weights": {"Interstitial": [1]},
                "networks": {"Demo": {}},
                "extras": {"mainConfig": {"stats_flags": 128}}}"""
        ))
        server.start()
        CasSdk.settings.setMetadata("RemoteConfigUrl", server.url("/config").toString())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        var initialized = false
        val manager = MediationManagerImpl(activity, "com.example.app", 0) {
            println("Initialized: error ${it.error}, configuration from ${it.configurationSource}")
            initialized = true
        }
        waitFor { initialized }

        var closed = false
        val interstitial = manager.interstitial
        interstitial.listener = object : ContentListener {
            override fun onShown(impression: ImpressionInfo) =
                println("Shown: unit ${impression.unitId}, revenue ${impression.revenue} per mille")
            override fun onClick() = println("Clicked")
            override fun onClosed() {
                println("Closed")
                closed = true
            }
            override fun onShowFailed(message: String) = println("Show failed: $message")
        }
        interstitial.loadAd(activity)
        waitFor { interstitial.isReadyToShow() }
        println("Loaded: ready to show")

        interstitial.showAd(activity)
        waitFor { ShadowLog.getLogsForTag("CAS.AI").any { it.msg.contains("Ad Impression") } }
        ShadowLog.getLogsForTag("CAS.AI").filter { it.type == Log.INFO }.forEach { println(it.msg) }

        StandInAd.displayed!!.click()
        StandInAd.displayed!!.close()
        waitFor { closed }
        server.shutdown()
    }

    /** Runs the app's main thread, its clock moving, until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(5000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        throw AssertionError("The example did not get there")
    }
}
