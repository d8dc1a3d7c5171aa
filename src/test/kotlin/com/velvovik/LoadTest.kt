/*
 * Tests the path of a load through an adapter's units and queues: choosing a unit, queuing a
 * second load behind the active one, and moving past a failing unit. They also cover retrying,
 * scheduling reloads, rejecting bad input, and the direct source of app-open ads. Each test serves
 * a config, initializes with initialize, starts loads and waits with idleUntil or waitUntil. The
 * helpers record an ad's load failures and look into the pending queue of the adapter's
 * interstitial contents.
 */
package com.velvovik

import ads.AdError
import ads.ContentListener
import com.velvovik.internal.content.screen.AppOpenAd
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.mediation.MediationChain
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.services.Services
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoadTest {

    /**
     * Replaces the ad's listener with one that only records load failures, and returns that list.
     */
    private fun failures(ad: InterstitialAd) = ArrayList<AdError>().also { errors ->
        ad.listener = object : ContentListener {
            override fun onLoadFailed(error: AdError) {
                errors += error
            }
        }
    }

    private fun isPending(ad: InterstitialAd): Boolean {
        // Before any load there is no queue for the format, which counts as not pending; the check
        // holds the queue's lock while reading pendingQueue.
        val queue = Services.findAdapter(ad.request.casId)!!.contents[AdFormat.INTERSTITIAL.index] ?: return false
        return synchronized(queue.lock) { ad.request in queue.pendingQueue }
    }

    @Test
    fun loadsFromTheFirstCoreUnitWhoseNetworkHasAnAdapter() {
        // UnityAds comes first but has no adapter, so the load goes to demo_int, the not-available
        // line is logged, and only demo_int stays among the interstitial units.
        configServer(json(config("Interstitial", "unity_int:UnityAds:Core", "demo_int:Demo:Core:{\"cpm\":1}")))
        val (manager, _) = initialize("com.example.load")
        val interstitial = manager.interstitial
        interstitial.loadAd(app)
        idleUntil { interstitial.isReadyToShow() }
        assertEquals("demo_int", interstitial.currentAd!!.unitId)
        assertTrue(ShadowLog.getLogsForTag("CAS.AI").any { it.msg.contains("Adapter of UnityAds is not available") })
        val units = Services.findAdapter("com.example.load")!!.unitsByFormat[AdFormat.INTERSTITIAL.index]!!
        assertEquals(listOf("demo_int"), units.map { it.name })
    }

    @Test
    fun aSecondLoadWaitsBehindTheActiveOneAndAnErrorFailsBoth() {
        // The first answer serves com.example.queue, and the second, with no_fill, serves
        // com.example.queue.fail.
        configServer(json(config("Interstitial", "a:Demo:Core")), json(config("Interstitial", "b:Demo:Core:{\"no_fill\":1}")))
        initialize("com.example.queue")
        val first = InterstitialAd(app, "com.example.queue")
        val second = InterstitialAd(app, "com.example.queue")
        first.loadAd(app)
        second.loadAd(app)
        // The first answer waits on the main looper, so the second load has to queue behind it.
        waitUntil { isPending(second) }
        idleUntil { first.isReadyToShow() && second.isReadyToShow() }

        initialize("com.example.queue.fail")
        val third = InterstitialAd(app, "com.example.queue.fail")
        val fourth = InterstitialAd(app, "com.example.queue.fail")
        val thirdErrors = failures(third)
        val fourthErrors = failures(fourth)
        third.loadAd(app)
        fourth.loadAd(app)
        // The queued fourth load fails with the same code 3 as the active third one, and each gets
        // exactly one error.
        waitUntil { isPending(fourth) }
        idleUntil { thirdErrors.isNotEmpty() && fourthErrors.isNotEmpty() }
        assertEquals(3, thirdErrors.single().code)
        assertEquals(3, fourthErrors.single().code)
    }

    @Test
    fun aFailedSourceMovesOnARetryableErrorRetriesAndAFinalFailureSchedulesAReload() {
        // bad fails with load_error 10, so the load moves on to good; the second answer, with only
        // a no_fill unit, serves com.example.reload.
        configServer(json(config("Interstitial", "bad:Demo:Core:{\"load_error\":10}", "good:Demo:Core")),
            json(config("Interstitial", "empty:Demo:Core:{\"no_fill\":1}")))
        val (manager, _) = initialize("com.example.branches")
        Services.eventsService.takeAll()
        val interstitial = manager.interstitial
        interstitial.loadAd(app)
        idleUntil { interstitial.isReadyToShow() }
        assertEquals("good", interstitial.currentAd!!.unitId)
        // Earlier events were drained, so the first event sent during this load has code 4.
        assertEquals(4, Services.eventsService.takeAll().getJSONObject(0).getInt("code"))

        // Error 6 of a request that is not Core clears its source and loads again.
        val retried = InterstitialAd(app, "com.example.branches")
        retried.request.source = MediationChain.fallbackSource
        retried.onAdLoadFailed(retried.request, AdError(6))
        idleUntil { retried.isReadyToShow() }
        assertEquals("good", retried.currentAd!!.unitId)

        val (failing, _) = initialize("com.example.reload")
        val errors = failures(failing.interstitial)
        // Autoload starts the load; its no_fill failure gives code 3, counts one reload attempt
        // and sets a timer.
        failing.interstitial.setAutoload(true)
        idleUntil { errors.isNotEmpty() }
        assertEquals(3, errors.single().code)
        assertEquals(1, failing.interstitial.reloadAttempts)
        assertNotNull(failing.interstitial.timer)
        // Autoload is turned off and the timer cancelled so no reload runs after the test.
        failing.interstitial.setAutoload(false)
        failing.interstitial.timer!!.cancel()
    }

    @Test
    fun anEmptyCasIdFailsWithCode10AndALongLoadDelayWithCode11() {
        // An empty CAS ID fails the load with code 10.
        val empty = InterstitialAd(app, "")
        val errors = failures(empty)
        empty.loadAd(app)
        idleUntil { errors.isNotEmpty() }
        assertEquals(10, errors.single().code)

        // A load delay of 120 000 ms fails the load with code 11; the delay is reset in finally.
        cas.CasSdk.settings.loadDelayMillis = 120_000
        try {
            val delayed = InterstitialAd(app, "com.example.delay")
            val delayErrors = failures(delayed)
            delayed.loadAd(app)
            idleUntil { delayErrors.isNotEmpty() }
            assertEquals(11, delayErrors.single().code)
        } finally {
            cas.CasSdk.settings.loadDelayMillis = 0
        }
    }

    @Test
    fun anAppOpenAdWithoutCoreUnitsLoadsThroughTheDirectSource() {
        // The config has only an interstitial Core unit plus a path, yet the app-open load
        // succeeds through the ADMOB source and its content takes the path app/open.
        configServer(json(config("Interstitial", "int:Demo:Core", more = ",\"path\":\"app/open\"")))
        initialize("com.example.direct")
        val appOpen = AppOpenAd(app, "com.example.direct")
        appOpen.loadAd(app)
        idleUntil { appOpen.isReadyToShow() }
        assertEquals(MediationNetwork.ADMOB.id, appOpen.currentAd!!.sourceId)
        assertEquals("app/open", appOpen.content.path)
    }
}
