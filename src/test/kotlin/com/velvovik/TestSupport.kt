package com.velvovik

import android.os.Looper
import cas.CasSdk
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, moving its clock by stepMs, until the condition holds. */
internal fun idleUntil(stepMs: Long = 0, condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(2)
    }
}

/** A config server answering with the responses, set as the RemoteConfigUrl setting. */
internal fun configServer(vararg responses: MockResponse): MockWebServer = MockWebServer().apply {
    responses.forEach { enqueue(it) }
    start()
    CasSdk.settings.setMetadata("RemoteConfigUrl", url("/config").toString())
}

internal fun json(body: String) = MockResponse().setBody(body)

/** A configuration of units "name:network:group:settings" with their weights for the format. */
internal fun config(format: String, vararg units: String, extras: String = "{}"): String {
    val list = units.joinToString(",") {
        val (name, network, group, settings) = (it.split(":", limit = 4) + "{}").take(4)
        """{"name":"$name","network":"$network","group":"$group","settings":${settings.ifEmpty { "{}" }}}"""
    }
    val weights = units.joinToString(",") { "1" }
    return """{"units":[$list],"weights":{"$format":[$weights]},"networks":{"Demo":{}},"extras":$extras}"""
}
