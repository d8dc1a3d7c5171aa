package com.velvovik

import ads.AdError
import ads.AdEventListener
import ads.AdType
import ads.ContentListener
import ads.ImpressionInfo
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import cas.CasSdk
import com.velvovik.adapters.StandInAd
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.ScreenAd
import com.velvovik.internal.content.screen.ScreenAdState
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.services.Services
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.EventList
import com.velvovik.sdk.screen.ScreenDisplayListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShowTest {

    /** Runs the block with a resumed activity, which is stopped afterwards. */
    private fun withActivity(block: (ActivityController<Activity>) -> Unit) {
        // setup() creates, starts and resumes the activity, so showAd sees a resumed host.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        try {
            block(controller)
        } finally {
            controller.pause().stop()
        }
    }

    private fun loaded(casId: String, vararg units: String): InterstitialAd {
        configServer(json(config("Interstitial", *units)))
        val ad = initialize(casId).first.interstitial
        ad.loadAd(app)
        // The default step of 0 runs queued main-thread work without moving the clock.
        idleUntil { ad.isReadyToShow() }
        return ad
    }

    /**
     * Replaces the display listener of the ad's state, which must be a ScreenAdState, and collects
     * each failure code in the order it is reported.
     */
    private fun displayFailures(ad: ScreenAd) = ArrayList<Int>().also { codes ->
        (ad.content as ScreenAdState).displayListener = object : ScreenDisplayListener {
            override fun onDisplayFailed(format: AdFormat, error: AdError) {
                codes += error.code
            }
        }
    }

    private fun close() {
        StandInAd.displayed!!.close()
        // Each round moves the main looper's clock by 50 ms, so work posted with a delay also runs
        // before the ad counts as gone.
        idleUntil(50) { ScreenAd.shownAd == null }
    }

    @Test
    fun showsClicksAndClosesWithTheListenersInOrder() {
        val ad = loaded("com.example.show", "show_int:Demo:Core:{\"cpm\":1.5}")
        val calls = ArrayList<String>()
        ad.listeners = EventList<AdEventListener>().apply {
            add(object : AdEventListener {
                override fun onAdLoaded(type: AdType) {
                    calls += "loaded $type"
                }
            })
        }
        // The listeners were set after the first load, so the "loaded Interstitial" entry comes
        // from this second load of an ad that is already ready.
        ad.loadAd(null)
        ad.listener = object : ContentListener {
            override fun onShown(impression: ImpressionInfo) {
                calls += "shown ${impression.unitId}"
            }
            override fun onClick() {
                calls += "click"
            }
            override fun onClosed() {
                calls += "closed"
            }
        }
        withActivity {
            ad.showAd(it.get())
            StandInAd.displayed!!.click()
            close()
        }
        assertEquals(listOf("loaded Interstitial", "shown show_int", "click", "closed"), calls)
        assertFalse(ad.isReadyToShow())
    }

    @Test
    fun showAdRefusesUntilEachGatePasses() {
        val ad = loaded("com.example.gates", "gate_int:Demo:Core")
        val codes = displayFailures(ad)
        withActivity { controller ->
            CasSdk.settings.loadDelayMillis = 120_000
            ad.showAd(controller.get())
            CasSdk.settings.loadDelayMillis = 0

            controller.pause()
            ad.showAd(controller.get())
            controller.resume()

            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION") val network = connectivity.activeNetworkInfo
            shadowOf(connectivity).setActiveNetworkInfo(null)
            ad.showAd(controller.get())
            shadowOf(connectivity).setActiveNetworkInfo(network)

            // The silent unit attaches without reporting shown, so this ad stays on screen and
            // blocks the next showAd.
            val silent = loaded("com.example.gates.other", "silent:Demo:Core:{\"silent\":1}")
            silent.showAd(controller.get())
            ad.showAd(controller.get())
            // Past screen_fail_after_sec the ad on screen is skipped and this one shows.
            val sourceConfig = AdSource[MediationNetwork.DEMO.id].config
            sourceConfig.setParameter("screen_fail_after_sec", 0)
            ad.showAd(controller.get())
            sourceConfig.setParameter("screen_fail_after_sec", null)
            assertSame(ad, ScreenAd.shownAd)
            close()

            ad.showAd(controller.get())
        }
        assertEquals(listOf(11, 13, AdError.NO_CONNECTION.code, 12, AdError.AdObjectNull.code), codes)
    }

    @Test
    fun aLoadDuringTheDisplayWaitsAsPendingAndIsRestoredByTheNextLoad() {
        val ad = loaded("com.example.pending", "pending_int:Demo:Core")
        val next = StandInAd(MediationNetwork.DEMO.id, "Demo", null)
        withActivity {
            ad.showAd(it.get())
            // This ad arrives while ad is on screen, so it is kept aside instead of becoming the
            // current ad. Neither destroyAd nor the close below drops it, as the asserts after the
            // block show.
            ad.onLoaded(next)
            assertTrue(ad.currentAd !== next)
            ad.destroyAd()
            close()
        }
        ad.loadAd(null)
        assertSame(next, ad.currentAd)
        assertTrue(ad.isReadyToShow())
    }

    @Test
    fun aShowThatTheNetworkDoesNotReportInTimeFails() {
        val ad = loaded("com.example.timeout", "timeout_int:Demo:Core:{\"silent\":1}")
        val codes = displayFailures(ad)
        withActivity {
            ad.showAd(it.get())
            // Moves the clock 500 ms per round until the unreported show times out with a failure.
            idleUntil(500) { codes.isNotEmpty() }
        }
        assertEquals(listOf(3), codes)
        assertNull(ScreenAd.shownAd)
        assertNull(ad.currentAd)
    }

    @Test
    fun showFindsTheAdThatAUnitOfTheFormatManagerCached() {
        // A wide screenad_show_mct, so that the I/O thread's search is not raced against its limit.
        configServer(json(config("Interstitial", "cached_int:Demo:Core", extras = """{"mainConfig":{"screenad_show_mct":10000}}""")))
        initialize("com.example.cached")
        val manager = Services.findAdapter("com.example.cached")!!
            .getManager(AdRequest(AdFormat.INTERSTITIAL, "com.example.cached"), true)!!
        val unit = manager.units.single()
        unit.load()
        // The unit is loaded directly, not through an InterstitialAd, so its loaded source is what
        // the new ad below must find.
        idleUntil { unit.loadedSource() != null }
        val ad = InterstitialAd(app, "com.example.cached")
        ad.autoReload = true
        withActivity {
            ad.showAd(it.get())
            assertSame(ad, ScreenAd.shownAd)
            assertEquals("cached_int", ad.currentAd!!.unitId)
            // Showing takes the unit's cached source, which leaves the unit empty.
            idleUntil { unit.loadedSource() == null }
            ad.autoReload = false
            close()
        }
    }

    @Test
    fun anAutoShowAdShowsWhenTheAppReturnsToTheForeground() {
        val ad = loaded("com.example.autoshow", "auto_int:Demo:Core")
        // Clears the registry's cooldown so that it cannot hold back the auto-show.
        Services.screenAdRegistry.cooldownUntil = 0
        withActivity { controller ->
            ad.setAutoShowEnabled(true)
            // Going to the background alone shows nothing; the ad shows when the app returns to
            // the foreground.
            controller.pause().stop()
            assertNull(ScreenAd.shownAd)
            controller.start().resume()
            assertSame(ad, ScreenAd.shownAd)
            ad.setAutoShowEnabled(false)
            close()
        }
    }
}
