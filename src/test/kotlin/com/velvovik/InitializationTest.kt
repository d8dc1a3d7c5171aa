package com.velvovik

import ads.InitialConfiguration
import com.velvovik.internal.mediation.MediationManagerImpl
import com.velvovik.internal.services.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun initializesFromTheConfigServer() {
        val server = configServer(json(config("Interstitial", "demo_int:Demo:Core:{\"cpm\":2}")))
        var result: InitialConfiguration? = null
        val manager = MediationManagerImpl(context, "com.example.init", 0) { result = it }
        idleUntil { result != null }
        assertNull(result!!.error)
        assertSame(manager, result!!.manager)
        assertEquals("Remote", result!!.configurationSource)
        val adapter = Services.findAdapter("com.example.init")!!
        assertTrue(adapter.isInitialized)
        assertEquals(1, adapter.remoteData.units.size)
        assertTrue(server.takeRequest().body.readUtf8().contains("\"casId\":\"com.example.init\""))
        server.shutdown()
    }
}
