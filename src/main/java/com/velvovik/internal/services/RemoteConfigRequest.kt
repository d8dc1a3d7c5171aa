/*
 * Asks the configuration server, at the URL of the RemoteConfigUrl setting, for the owner's
 * configuration: POSTs the body on the I/O pool, caches and parses the answer and hands it, or
 * the message of the failure, to onRemoteConfigLoaded on the main thread.
 */
package com.velvovik.internal.services

import android.content.Context
import com.velvovik.internal.InternalUtils
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfigData
import com.velvovik.internal.mediation.RemoteConfigStorage
import com.velvovik.sdk.base.CASHandler
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class RemoteConfigRequest(context: Context?, val owner: MainAdAdapter) {
    /**
     * Throws at construction when no context is given, so later steps can use it without a null
     * check.
     */
    private val context = context ?: throw IllegalStateException("Application context not found")
    private var body = JSONObject()
    /**
     * Runs load on the I/O pool; call buildBody or buildDefaultBody first, since load sends
     * whatever body is current.
     */
    val task = Task()

    /** The default body with what the server uses to fit the configuration to this app. */
    fun buildBody(app: Context?) {
        // Starts from the default body and adds to it; takeAll empties the pending events, so each
        // event is carried by one body only.
        buildDefaultBody()
        val app = app ?: context
        val casId = owner.casIdentifier()
        body.put("package", app.packageName)
            .put("appVersion", app.packageManager.getPackageInfo(app.packageName, 0).versionName)
            .put("installId", owner.identityService.installId)
            .put("usage", FormatUsage.read(Services.preferences(), casId))
            .put("events", Services.eventsService.takeAll())
    }

    fun buildDefaultBody() {
        body = JSONObject().put("casId", owner.casIdentifier()).put("sdk", owner.adapterVersion)
            .put("testMode", Services.isTestMode())
    }

    /**
     * Runs on the I/O thread; each Failure, JSONException or IOException it throws becomes the
     * message that run passes on.
     */
    private fun load(): RemoteConfigData {
        if (!Services.networkState.isConnected()) throw Failure("Bad internet")
        // A missing setting throws IOException, which run reports as "Connection failed".
        val url = Services.getMetadata("RemoteConfigUrl") ?: throw IOException("No RemoteConfigUrl setting")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // A 404 means the server does not know the CAS ID; any other code outside 200 to 299,
            // such as 500, counts as a server error.
            if (code == 404) throw Failure("Not registered ID")
            if (code !in 200..299) throw Failure("Server error")
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // Parsing comes before the save, so an answer that is not valid JSON throws before it
            // can replace the cached one.
            val data = RemoteConfigData.parse(JSONObject(text), "Remote")
            RemoteConfigStorage.save(context, InternalUtils.storageKey(owner.casIdentifier()), text)
            return data
        } finally {
            // Runs on both success and any throw, releasing the connection either way.
            connection.disconnect()
        }
    }

    inner class Task : Runnable {
        fun execute() {
            CASHandler.ioExecutor().execute(this)
        }

        override fun run() {
            var data: RemoteConfigData? = null
            val message = try {
                data = load()
                null
            } catch (e: Failure) {
                e.message
            } catch (e: JSONException) {
                "Server error"
            } catch (e: IOException) {
                "Connection failed"
            }
            // Exactly one of data and message is non-null here; the result is posted through
            // CASHandler, so onRemoteConfigLoaded does not run on the I/O pool.
            CASHandler.post { owner.onRemoteConfigLoaded(data, message) }
        }
    }

    private class Failure(message: String) : Exception(message)

    private companion object {
        /**
         * Milliseconds, used for both the connect and the read timeouts.
         */
        const val TIMEOUT = 15000
    }
}
