package com.velvovik

import ads.InitialConfiguration
import android.content.Context
import android.os.Looper
import cas.CasSdk
import com.velvovik.internal.mediation.MediationManagerImpl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

internal val app: Context
    get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, moving its clock by stepMs, until the condition holds. */
internal fun idleUntil(stepMs: Long = 0, condition: () -> Boolean) =
    pollUntil(condition) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)) }

/** Waits, without running the main looper, until the SDK's other threads make the condition hold. */
internal fun waitUntil(condition: () -> Boolean) = pollUntil(condition) {}

/** Runs step until the condition holds, failing after ten seconds. */
private fun pollUntil(condition: () -> Boolean, step: () -> Unit) {
    val end = System.nanoTime() + 10_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "Timed out" }
        step()
        Thread.sleep(2)
    }
}

/** Lets the main looper and the SDK's threads run for a while. */
internal fun settle() {
    repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(4)
    }
}

/** A config server answering with the responses, set as the RemoteConfigUrl setting. */
internal fun configServer(vararg responses: MockResponse): MockWebServer = MockWebServer().apply {
    responses.forEach { enqueue(it) }
    start()
    CasSdk.settings.setMetadata("RemoteConfigUrl", url("/config").toString())
}

internal fun json(body: String) = MockResponse().setBody(body)

/** A configuration of units "name:network:group:settings", each of weight 1 for the format. */
internal fun config(format: String, vararg units: String, extras: String = "{}", more: String = ""): String {
    val list = units.joinToString(",") {
        val (name, network, group, settings) = it.split(":", limit = 4) + "{}"
        """{"name":"$name","network":"$network","group":"$group","settings":$settings}"""
    }
    val weights = units.joinToString(",") { "1" }
    return """{"units":[$list],"weights":{"$format":[$weights]},"networks":{"Demo":{}},"extras":$extras$more}"""
}

/** Starts a manager for the CAS ID and returns the init results it gets. */
internal fun initialize(casId: String, flags: Int = 0): Pair<MediationManagerImpl, List<InitialConfiguration>> {
    val results = ArrayList<InitialConfiguration>()
    val manager = MediationManagerImpl(app, casId, flags) { results += it }
    idleUntil { results.isNotEmpty() }
    return manager to results
}
