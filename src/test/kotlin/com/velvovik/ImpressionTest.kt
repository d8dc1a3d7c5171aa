/*
 * Tests what happens once an ad is shown and its impression recorded: the impression depth and its
 * saved preference, log lines, Firebase and Tenjin events, event codes for a falling or absent
 * price, and revenue added to the bundle under the statistics flags. Four tests build an
 * AdImpression directly over a PricedAd and call its methods. The first test instead loads and
 * shows a real interstitial from a served config. The last test checks the case-folding parameters
 * holder and the text of errors.
 */
package com.velvovik

import ads.AdError
import android.app.Activity
import cas.CasSdk
import com.google.firebase.analytics.FirebaseAnalytics
import com.tenjin.android.TenjinSDK
import com.velvovik.adapters.StandInAd
import com.velvovik.internal.content.AbstractParameters
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.ExceptionWithCause
import com.velvovik.internal.content.screen.ScreenAd
import com.velvovik.internal.services.ImpressionObserver
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.Ad
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImpressionTest {

    /**
     * Price and precision are vars so a test can change them after an AdImpression is made;
     * precision 1 is the default, which the Tenjin test sees reported as "bid".
     */
    private class PricedAd(override var costPerMille: Double, override var revenuePrecision: Int = 1) : Ad {
        override val sourceId = 3
        override val sourceName = "Demo"
        override val unitId = "priced"
    }

    /**
     * Gets or creates the adapter of the CAS ID and sets its statistics flags, so each test
     * chooses which revenue paths apply.
     */
    private fun adapter(casId: String, flags: Int) = Services.getOrCreateAdapter(app, casId)!!
        .also { it.statistics.flags = flags }

    /**
     * Takes all pending events and keeps only their codes in order; a call before the actions
     * discards earlier events.
     */
    private fun events() = Services.eventsService.takeAll().let { all -> (0 until all.length()).map { all.getJSONObject(it).getInt("code") } }

    /**
     * Counts CAS.AI log messages containing the text, so an expected 1 means the line was logged
     * exactly once.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS.AI").count { it.msg.contains(text) }

    @Test
    fun recordsTheImpressionOfAShownAdAndReportsItsRevenue() {
        // Serves one interstitial unit named paid, priced at CPM 2, with stats_flags 384.
        configServer(json(config("Interstitial", "paid:Demo:Core:{\"cpm\":2}", extras = """{"mainConfig":{"stats_flags":384}}""")))
        val ad = initialize("com.example.impression").first.interstitial
        val adapter = Services.findAdapter("com.example.impression")!!
        adapter.getManager(AdRequest(AdFormat.INTERSTITIAL, "com.example.impression"), true)
        val observed = ArrayList<Ad>()
        // Collects each ad handed to the observer; waiting on this list below waits for the
        // impression to be recorded.
        Services.impressionObserver = ImpressionObserver { observed += it }
        val depth = Services.impressionDepth
        // Debug mode and the observer are reset in finally so later tests don't inherit them.
        CasSdk.settings.debugMode = true
        try {
            ad.loadAd(app)
            idleUntil { ad.isReadyToShow() }
            val controller = Robolectric.buildActivity(Activity::class.java).setup()
            ad.showAd(controller.get())
            // Two clicks are sent, yet each Event line checked below is logged exactly once.
            repeat(2) { StandInAd.displayed!!.click() }
            idleUntil { observed.isNotEmpty() }
            StandInAd.displayed!!.close()
            idleUntil(50) { ScreenAd.shownAd == null }
            controller.pause().stop()
        } finally {
            CasSdk.settings.debugMode = false
            Services.impressionObserver = ImpressionObserver { }
        }
        // One impression adds one to the depth; CPM 2 gives a value of 2 / 1000 = 0.002 in the log
        // and in Firebase.
        assertEquals(depth + 1, Services.impressionDepth)
        assertEquals(1, logged("Interstitial Ad Impression paid | Value = \$0.002 | CreativeId: "))
        val prefs = File(app.dataDir, "shared_prefs")
        // The new depth is written to shared preferences, so the test polls the files until it
        // appears.
        idleUntil { prefs.listFiles()!!.any { it.readText().contains("\"prefs_impression_depth\" value=\"${depth + 1}\"") } }
        // Only Firebase events of unit paid count: an ad_impression, then an ad_revenue.
        val analytics = FirebaseAnalytics.getInstance(app).events.filter { it.second?.getString("ad_unit_name") == "paid" }
        assertEquals(listOf("ad_impression", "ad_revenue"), analytics.map { it.first })
        assertEquals(0.002, analytics[0].second!!.getDouble("value"), 1e-9)
        assertEquals(1, logged("Interstitial > Demo: Event 2"))
        assertEquals(1, logged("Interstitial > Demo: Event 4"))
        assertEquals(1, logged("Interstitial > Demo: Event 3"))
    }

    @Test
    fun aRevenueDropAndAnAdWithoutPriceSendTheirCodes() {
        adapter("com.example.codes", 0)
        events()
        val dropping = PricedAd(2.0)
        val impression = AdImpression(dropping, AdFormat.INTERSTITIAL, "com.example.codes")
        // The price falls from 2.0 to 1.5 between creating and recording the impression, and the
        // next impression has no price at all (0.0, precision 0); together they send codes 32 and
        // 64, and the first impression keeps the newer 1.5 as its revenue.
        dropping.costPerMille = 1.5
        impression.onImpressionRecorded(dropping)
        AdImpression(PricedAd(0.0, 0), AdFormat.INTERSTITIAL, "com.example.codes").onImpressionRecorded(PricedAd(0.0, 0))
        settle()
        assertEquals(listOf(32, 64), events())
        assertEquals(1.5, impression.revenue, 0.0)
    }

    @Test
    fun revenueGoesIntoTheBundleByTheStatisticsFlags() {
        // Under flags 0x80 | 0x400 the interstitial at CPM 1.0 is bundled, and under 0x80 | 0x800
        // the native at 2.0 is too, so bundleRevenue grows by (1.0 + 2.0) × 1000 = 3000.
        val statistics = adapter("com.example.bundle", 0x80 or 0x400).statistics
        val before = statistics.bundleRevenue
        AdImpression(PricedAd(1.0), AdFormat.INTERSTITIAL, "com.example.bundle").onImpressionRecorded(PricedAd(1.0))
        settle()
        statistics.flags = 0x80 or 0x800
        AdImpression(PricedAd(2.0), AdFormat.NATIVE, "com.example.bundle").onImpressionRecorded(PricedAd(2.0))
        settle()
        assertEquals(before + 3000, statistics.bundleRevenue)
        // Under 0x80 | 0x800 an interstitial at 4.0 leaves bundleRevenue unchanged, while 4.0 /
        // 1000 = 0.004 still appears as a Firebase value.
        AdImpression(PricedAd(4.0), AdFormat.INTERSTITIAL, "com.example.bundle").onImpressionRecorded(PricedAd(4.0))
        settle()
        assertEquals(before + 3000, statistics.bundleRevenue)
        assertTrue(FirebaseAnalytics.getInstance(app).events.any { it.second?.getDouble("value") == 0.004 })
    }

    @Test
    fun tenjinGetsTheConsentTheCacheSettingAndTheImpression() {
        configServer(json(config("Interstitial", "t:Demo:Core", extras = """{"mainConfig":{"tenjin_key":"tk",
            "tenjin_set_consent":1,"tenjin_opt_out_list":"imei,mac","tenjin_cache":1,"stats_flags":4096}}""")))
        // Opt-out status 1 holds only during initialization and is reset in finally.
        Services.privacy.optOutStatus = 1
        try {
            initialize("com.example.tenjin")
        } finally {
            Services.privacy.optOutStatus = 0
        }
        val sdk = TenjinSDK.getInstance(app, "tk")
        // The opt-out list is split at commas, tenjin_cache 1 turns event caching on, and the SDK
        // ends connected.
        assertEquals(listOf("imei", "mac"), sdk.optedOutParams)
        assertEquals(true, sdk.cacheEvents)
        assertTrue(sdk.connected)
        // A rewarded impression at CPM 3.0 sends one Tenjin event with format rewarded, revenue
        // 3.0 unscaled, and precision 1 named bid.
        AdImpression(PricedAd(3.0), AdFormat.REWARDED, "com.example.tenjin").onImpressionRecorded(PricedAd(3.0))
        settle()
        val event = sdk.sent.single()
        assertEquals("rewarded", event.getString("format"))
        assertEquals(3.0, event.getDouble("revenue"), 0.0)
        assertEquals("bid", event.getString("revenue_precision"))
    }

    @Test
    fun shownAndImpressionEachActOnce() {
        adapter("com.example.once", 0)
        val ad = PricedAd(1.0)
        val impression = AdImpression(ad, AdFormat.NATIVE, "com.example.once")
        // onShown and onImpressionRecorded each return true only on their first call, and only
        // that first recording raises the depth, by one.
        assertTrue(impression.onShown(ad))
        assertFalse(impression.onShown(ad))
        val depth = Services.impressionDepth
        assertTrue(impression.onImpressionRecorded(ad))
        assertFalse(impression.onImpressionRecorded(ad))
        assertEquals(depth + 1, Services.impressionDepth)
    }

    @Test
    fun parametersFoldKeysLoadLazilyAndParseNumbers() {
        // initParameters fills params, and the lookups below find its entries.
        val parameters = object : AbstractParameters(null) {
            override val label = "test"
            override fun initParameters() {
                params = hashMapOf("lazy" to "2.7", "text" to "x", "off" to 0)
            }
        }
        // Lookups ignore case, so LAZY finds lazy; "2.7" reads as 2, and "text", not a number,
        // gives the default 5.
        assertEquals(2, parameters.getIntParameter("LAZY", 5))
        assertEquals(5, parameters.getIntParameter("text", 5))
        parameters.setParameter("Key", 1)
        assertEquals(1, parameters.getParameter("KEY"))
        // Setting null removes the key, and removeParameter returns the value it removed.
        parameters.setParameter("KEY", null)
        assertNull(parameters.getParameter("key"))
        parameters.setParameter("Removed", 2)
        assertEquals(2, parameters.removeParameter("Removed"))
        // Adds keys while walking getKeys; the test passes only if the walk is not disturbed by
        // these additions.
        for (key in parameters.getKeys()) parameters.setParameter("${key}_copy", 1)
        // An absent key reads as true from getBoolean and as null from getBooleanOrNull, while the
        // stored 0 reads as false.
        assertTrue(parameters.getBoolean("missing"))
        assertFalse(parameters.getBoolean("off"))
        assertNull(parameters.getBooleanOrNull("missing"))

        // ExceptionWithCause prints its message, code 0 and the cause with its stack, and
        // AdError(6) prints as Timeout with its code.
        val text = ExceptionWithCause("Show exception", IllegalStateException("broken")).toString()
        assertTrue(text.startsWith("Show exception (code 0)\nCause: java.lang.IllegalStateException: broken\n\tat "))
        assertEquals("Timeout (code 6)", AdError(6).toString())
    }
}
