/*
 * Tests how an adapter gets its remote configuration and reports it to InitialConfiguration
 * listeners. Each test serves answers through configServer and creates managers with initialize or
 * MediationManagerImpl directly. It then waits with idleUntil and checks the results, the
 * adapter's config and the cached answer. Together the tests cover success from the server,
 * repeated and changing failures, and lost connectivity with a fallback to the saved cache. They
 * also cover the bundled and test configurations, and getManager before and after initialization.
 */
package com.velvovik

import ads.AdError
import ads.InitialConfiguration
import android.content.Context
import android.net.ConnectivityManager
import cas.CasSdk
import com.velvovik.internal.mediation.MediationManagerImpl
import com.velvovik.internal.mediation.RemoteConfigStorage
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.internal.content.AdRequest
import com.velvovik.sdk.AdFormat
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    @Test
    fun initializesFromTheConfigServer() {
        // One interstitial unit, plus mainConfig parameters and a list of paused networks.
        val server = configServer(json(config("Interstitial", "demo_int:Demo:Core:{\"cpm\":2}",
            extras = """{"mainConfig":{"reload_delay_sec":9},"pausedNets":["Pangle"]}""")))
        val (manager, results) = initialize("com.example.init")
        // The single listener gets one result: no error, the same manager, and the source named
        // Remote.
        assertNull(results.single().error)
        assertSame(manager, results.single().manager)
        assertEquals("Remote", results.single().configurationSource)
        val adapter = Services.findAdapter("com.example.init")!!
        assertTrue(adapter.isInitialized)
        // Values under mainConfig land in the adapter config, and pausedNets marks Pangle paused.
        assertEquals(9, adapter.config.getIntParameter("reload_delay_sec", 0))
        assertTrue(com.velvovik.internal.mediation.MediationNetwork.PANGLE.isPaused)
        assertTrue(server.takeRequest().body.readUtf8().contains("\"casId\":\"com.example.init\""))
        // The answer is cached for the next start.
        assertEquals(1, RemoteConfigStorage.loadCached(app, "com_example_init")!!.units.size)
        server.shutdown()
    }

    @Test
    fun reportsEachFailureOnceAndNotifiesAgainOnSuccess() {
        // Answers are served in order: 404, 500, 503, then a valid config, and each new manager's
        // initialization meets the next one.
        val server = configServer(MockResponse().setResponseCode(404), MockResponse().setResponseCode(500),
            MockResponse().setResponseCode(503), json(config("Interstitial", "u:Demo:Core")))
        val results = ArrayList<InitialConfiguration>()
        // Each call makes a new manager for the same CAS ID whose callback appends to results; the
        // Int only labels the call.
        val listen = { _: Int -> MediationManagerImpl(app, "com.example.fail", 0) { results += it } }
        listen(1)
        idleUntil { results.size == 1 }
        // A 404 reports Not registered ID with consentFlowStatus 11.
        assertEquals("Not registered ID", results[0].error)
        assertEquals(11, results[0].consentFlowStatus)
        listen(2)
        // The new failure, Server error, reaches both listeners so far, giving 3 results.
        idleUntil { results.size == 3 }
        assertEquals("Server error", results[2].error)
        // The same failure again notifies nobody.
        listen(3)
        val config = Services.findAdapter("com.example.fail")!!.config
        // No result is expected here, so the test waits for the config status to move off 1 and
        // for pending work to settle before checking the count stayed 3.
        idleUntil { config.status != 1 }
        settle()
        assertEquals(3, results.size)
        // A retry that succeeds notifies every listener kept since the failures.
        listen(4)
        // Success reaches all four listeners, 3 + 4 = 7 results, none of them with an error.
        idleUntil { results.size == 7 }
        assertTrue(results.drop(3).all { it.error == null })
        server.shutdown()
    }

    @Test
    fun badInternetFailsAndConnectionFailuresFallBackToTheCacheFromTheThird() {
        // A cached config is saved first, and the server is shut down so every connection to it
        // fails.
        RemoteConfigStorage.save(app, "com_example_cache", config("Interstitial", "cached:Demo:Core"))
        val server = configServer()
        server.shutdown()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION") val network = connectivity.activeNetworkInfo
        // With no active network, the first attempt fails with Connection failed and keeps
        // NO_CONNECTION as the adapter's last error.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val results = ArrayList<InitialConfiguration>()
        MediationManagerImpl(app, "com.example.cache", 0) { results += it }
        idleUntil { results.size == 1 }
        assertEquals("Connection failed", results[0].error)
        val adapter = Services.findAdapter("com.example.cache")!!
        assertSame(AdError.NO_CONNECTION, adapter.config.lastError)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // With the network back but the server down, two retries through prepareInit and initEarly
        // fail without a new result.
        repeat(2) {
            adapter.config.prepareInit("com.example.cache", null)!!.initEarly()
            idleUntil { adapter.config.status != 1 }
        }
        assertEquals(1, results.size)
        // The third retry answers from the saved cache: no error, source Cache, and the cached
        // unit.
        adapter.config.prepareInit("com.example.cache", null)!!.initEarly()
        idleUntil { results.size == 2 }
        assertNull(results[1].error)
        assertEquals("Cache", results[1].configurationSource)
        assertEquals("cached", adapter.remoteData.units.single().name)
    }

    @Test
    fun startsFromTheBundledConfigAndUsesTheTestConfigWithoutARequest() {
        // A new adapter already holds the bundled configuration before any request.
        assertEquals("Bundle", Services.getOrCreateAdapter(app, "bundled.app")!!.remoteData.source)
        val server = configServer(json(config("Interstitial", "remote:Demo:Core")))
        // In test mode, initialization uses the test configuration and sends no request, and the
        // interstitial loads DemoInterstitial; finally turns test mode back off.
        CasSdk.settings.testMode = true
        try {
            val (manager, results) = initialize("testapp")
            assertNull(results.single().error)
            assertEquals("Test", results.single().configurationSource)
            assertEquals(0, server.requestCount)
            manager.interstitial.loadAd(app)
            idleUntil { manager.interstitial.isReadyToShow() }
            assertEquals("DemoInterstitial", manager.interstitial.currentAd!!.unitId)
        } finally {
            CasSdk.settings.testMode = false
            server.shutdown()
        }
    }

    @Test
    fun getManagerFailsBeforeInitAndForAFormatWithoutConfiguration() {
        val errors = ArrayList<AdError>()
        // The request records its failures, and its format is changed further down.
        val request = object : AdRequest(AdFormat.REWARDED, "com.example.manager") {
            override fun onFailure(error: AdError) {
                errors += error
            }
        }
        val server = configServer(json(config("Interstitial", "u:Demo:Core")))
        val adapter = Services.getOrCreateAdapter(app, "com.example.manager")!!
        // Before initialization, getManager returns null and fails the request with
        // NOT_INITIALIZED.
        assertNull(adapter.getManager(request as MediationRequest, true))
        assertSame(AdError.NOT_INITIALIZED, errors.single())
        initialize("com.example.manager")
        // After initialization, rewarded has no configured unit, so getManager fails with code 10,
        // while interstitial gets a manager of that format.
        assertNull(adapter.getManager(request, true))
        assertEquals(10, errors.last().code)
        request.adFormat = AdFormat.INTERSTITIAL
        assertEquals(AdFormat.INTERSTITIAL, adapter.getManager(request, true)!!.format)
        adapter.disableUnit(AdFormat.INTERSTITIAL, adapter.remoteData.units[0])
        server.shutdown()
    }
}
