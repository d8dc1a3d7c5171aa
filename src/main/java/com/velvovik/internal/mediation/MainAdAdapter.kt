/*
 * Loads a remote configuration from cache, from a bundled copy or from a server request. It
 * applies that configuration to the SDK services and mediation networks, then serves ad loads
 * through one AdFormatManager per ad format. Control runs from initAds to onRemoteConfigLoaded,
 * which applies the config and calls run. run initializes networks, rebuilds managers and ends in
 * completeInit, which posts notifyListeners. Every failure path also ends in completeInit with an
 * error and a message, and remoteData is the shared state that each step reads, replaces or
 * merges.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import ads.AdError
import ads.InitialConfiguration
import ads.InitializationListener
import cas.CasSdk
import com.velvovik.internal.CasLog
import com.velvovik.internal.InternalUtils
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.StackTraces
import com.velvovik.internal.content.RequestQueue
import com.velvovik.internal.services.AppInfoService
import com.velvovik.internal.services.IdentityService
import com.velvovik.internal.services.RemoteConfigRequest
import com.velvovik.internal.services.Services
import com.velvovik.internal.services.StatisticsService
import com.velvovik.mediation.core.AdViewRequest
import com.velvovik.mediation.core.AppOpenAdRequest
import com.velvovik.mediation.core.InitRequest
import com.velvovik.mediation.core.InterstitialAdRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.NativeAdRequest
import com.velvovik.mediation.core.RewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import java.util.ArrayList

internal class MainAdAdapter(
    context: Context,
    casId: String
) : MediationAdapter(), Runnable {

    /**
     * One manager per ad format, indexed by AdFormat.index and created lazily by getManager; run
     * replaces the whole array after a new configuration is applied.
     */
    var managers: Array<AdFormatManager?> = arrayOfNulls(7)
    val contents: Array<RequestQueue?> = arrayOfNulls(7)
    /**
     * Per-format unit lists indexed by AdFormat.index; both run and disableUnit modify them only
     * while holding lock.
     */
    val unitsByFormat: Array<ArrayList<AdSource>?> = arrayOfNulls(7)
    val lock = Any()
    /**
     * When null, listeners receive an EmptyMediationManager and run skips the autoload setup.
     */
    var manager: MediationManagerImpl? = null
    var remoteData: RemoteConfigData
    private val appInfo = AppInfoService()
    val statistics = StatisticsService()
    private val identity: IdentityService = IdentityService(casId)
    /**
     * Message of the last reported init failure, null after success; completeInit uses it to drop
     * repeated identical failures, and initAds switches to the default request body while it is
     * set.
     */
    private var initError: String? = null
    /**
     * Counts "Connection failed" results; onRemoteConfigLoaded falls back to existing units only
     * from the third one on.
     */
    private var connectionAttempts = 0
    /**
     * Pending init listeners; they are kept after a failed notification and cleared after a
     * successful one.
     */
    var listeners: ArrayList<InitializationListener>? = null

    init {
        val appId = InternalUtils.storageKey(casId)
        val appContext = context.applicationContext ?: context
        // Falls back from the cached config to the bundled one and then to an empty
        // RemoteConfigData, so remoteData always starts with a value.
        val remoteConfig = RemoteConfigStorage.loadCached(appContext, appId)
            ?: RemoteConfigStorage.loadBundled(appContext, appId)
            ?: RemoteConfigData()
        // In test mode the loaded config is merged into a test config instead of being used
        // directly, the same way onRemoteConfigLoaded merges new configs in test mode.
        remoteData = if (Services.isTestMode()) {
            RemoteConfigStorage.createTestConfig().also { it.merge(remoteConfig) }
        } else remoteConfig
        config.applyCasId(casId)
        config.applyNetworkName("Main")
        config.registerAdapter(33, this)
    }

    /**
     * Exposes the identity service under this name.
     */
    val identityService get() = identity

    override val activityClass: Class<*> = MainAdAdapter::class.java

    override val adapterVersion = "4.0.2"

    /**
     * Reports the adapter version as the SDK version.
     */
    override fun getSDKVersion() = adapterVersion

    /**
     * Records an init outcome, and a null message means success. A non-null error always reaches
     * initRequest.onFailure first. A message equal to the stored initError returns before the
     * consent update and notification, so a retry that fails the same way notifies nobody again.
     */
    fun completeInit(error: AdError?, message: String?) {
        if (error != null) {
            initRequest.onFailure(error)
        }
        if (message != null && message == initError) return
        initError = message
        // On a new failure, the consent status is set to 11 together with the current flow's
        // dismiss listener, if a flow exists.
        if (message != null) {
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", logTag + ": " + message)
            }
            val consent = Services.consent
            val flow = consent.flow
            consent.setStatus(11, flow?.dismissListener)
        }
        if (listeners == null) return
        // Listeners are called through CASHandler.post rather than inline, and only when some are
        // registered.
        CASHandler.post { notifyListeners() }
    }

    private fun notifyListeners() {
        val currentListeners = listeners ?: return
        val privacy = Services.privacy
        // The fourth argument is true only when opt-out status is not 1, consent status is at most
        // 3, and consent is required or the region is unknown; the reported status is 11 whenever
        // an error is set.
        val initConfig = InitialConfiguration(
            initError,
            manager ?: EmptyMediationManager(config.casId),
            remoteData.source,
            privacy.optOutStatus != 1 && Services.consent.status <= 3 &&
                    (privacy.isConsentRequired() || privacy.isRegionUnknown()),
            if (initError != null) 11 else Services.consent.status
        )
        for (listener in currentListeners) {
            // Each call is guarded, so a throwing listener is logged and the remaining listeners
            // still run.
            try {
                listener.onInitialized(initConfig)
            } catch (t: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    logTag + ": Init listener" + StackTraces.describe(t, StringBuilder(": "))
                )
            }
        }
        // Listeners are kept to be notified again while initialization has failed
        if (initConfig.error == null) {
            listeners = null
        }
    }

    /**
     * Returns the manager for the request's format, or fails the request and returns null. With
     * canShowError true the adapter must already be initialized. A format whose index falls
     * outside managers is always rejected with config.lastError or NOT_INITIALIZED.
     */
    fun getManager(request: MediationRequest, canShowError: Boolean): AdFormatManager? {
        return if ((!canShowError || isInitialized) && managers.size > request.adFormat.index) {
            val index = request.adFormat.index
            // A null factory result is stored as null, so every later load for that format calls
            // the factory again and fails with error 10 while it still returns null.
            if (managers[index] == null) {
                managers[index] = AdFormatManagerFactory.create(
                    request.adFormat, config.casId, remoteData,
                    remoteData.formatWeights[request.adFormat.index]
                )
            }
            val ad = managers[index]
            if (ad == null)
                request.onFailure(AdError(10, "CAS Id '" +
                        config.casId + "' has no configuration for the " +
                        request.adFormat.label + " Ad format. Please contact our manager."))
            ad
        } else {
            request.onFailure(config.lastError ?: AdError.NOT_INITIALIZED)
            null
        }
    }

    override fun initAds(request: InitRequest) {
        if (MainAdAdapter::class.simpleName != "MainAdAdapter") {
            Log.println(
                Log.ERROR, "CAS.AI",
                logTag + ": Failed to find some required classes. Please ensure proguard rules have not been omitted from the build."
            )
        }
        try {
            // Probes org.json with JSONObject.NULL; a throw is only logged and initialization
            // continues.
            org.json.JSONObject.wrap(org.json.JSONObject.NULL)
        } catch (t: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                logTag + ": Detected non-Android core JSON library. Please double-check that none of your third party libraries include custom implementation of org.json.JSONObject." +
                        StackTraces.describe(t, StringBuilder(": "))
            )
        }

        // In test mode a CAS id without a dot skips the server request and continues with the
        // current remoteData.
        if (request.isTestMode() && !config.casId.contains('.')) {
            onRemoteConfigLoaded(null, null)
            return
        }

        // run sets applied, so a configuration that was already applied is not requested again.
        if (remoteData.applied) {
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", logTag + ": Remote configuration applied from cache")
            }
            onRemoteConfigLoaded(null, null)
            return
        }

        val app = Services.contextService.application()
        try {
            val configRequest = RemoteConfigRequest(app, this)
            // After a failed init the request uses the default body, and a failure while building
            // the full body also falls back to it.
            if (initError == null) {
                try {
                    configRequest.buildBody(app)
                } catch (t: Throwable) {
                    Log.println(
                        Log.WARN, "CAS.AI",
                        logTag + ": Failed to create request body" + ": " + Log.getStackTraceString(t)
                    )
                    configRequest.buildDefaultBody()
                }
            } else configRequest.buildDefaultBody()
            val owner = configRequest.owner
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", owner.logTag + ": Update Remote configuration")
            }
            // The request is built with this adapter as its owner; if building or starting it
            // throws, initialization continues with the current remoteData.
            configRequest.task.execute()
        } catch (t: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                logTag + ": Failed to create server request" + StackTraces.describe(t, StringBuilder(": "))
            )
            onRemoteConfigLoaded(null, null)
        }
    }

    override fun loadAd(request: AppOpenAdRequest): MediationAd? {
        // App open, banner, interstitial and rewarded loads require a completed initialization.
        return getManager(request, true)
    }

    override fun loadAd(request: NativeAdRequest): MediationAd? {
        // Native loads pass canShowError false, so they get a manager even before initialization
        // completes.
        return getManager(request, false)
    }

    override fun loadAd(request: AdViewRequest): MediationAd? {
        return getManager(request, true)
    }

    override fun loadAd(request: InterstitialAdRequest): MediationAd? {
        return getManager(request, true)
    }

    override fun loadAd(request: RewardedAdRequest): MediationAd? {
        return getManager(request, true)
    }

    override fun run() {
        // When Services asks to postpone this runnable, run returns without applying
        // anything; the check repeats after showIfRequired, so showing consent can also postpone
        // it.
        if (Services.shouldPostpone(this)) {
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", logTag + ": postponed")
            }
            return
        }
        if (Services.consent.showIfRequired(remoteData) && Services.shouldPostpone(this)) return

        if (Services.isTestMode()) {
            Log.println(
                Log.ERROR, "CAS.AI", logTag + ": " +
                        "complete ($adapterVersion) in TEST AD MODE '${config.casId}'\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                        "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.println(
                Log.INFO, "CAS.AI",
                logTag + ": " + "complete ($adapterVersion) for '${config.casId}' from ${remoteData.source}"
            )
        }

        // Cleared under the same lock that disableUnit uses.
        synchronized(lock) {
            for (i in unitsByFormat.indices) {
                unitsByFormat[i] = null
            }
        }
        // Marks the config as applied so a later initAds skips the server request.
        remoteData.applied = true

        // Initialize every network that has remote settings
        for ((index, settings) in remoteData.networkSettings.withIndex()) {
            if (settings != null) {
                initNetwork(MediationNetwork.byIndex(index), false)
            }
        }
        // Network index 3 is initialized even without remote settings, while the adapter at index
        // 9 is only given the current privacy state.
        initNetwork(MediationNetwork.DEMO, false)
        MediationNetwork.INMOBI.getAdapter(false).onUserPrivacyChanged(Services.privacy)

        // Test Suit first loading
        val testSuitNetwork = when (Services.getMetadata("OpenTestSuit")) {
            "cas" -> {
                val casId = config.casId
                try {
                    val contextService = Services.contextService
                    // Uses the activity context when one is available, otherwise the application.
                    Class.forName("com.velvovik.testsuit.TestSuit")
                        .getMethod("open", Context::class.java, String::class.java).invoke(
                            null, contextService.activityContext() ?: contextService.application(), casId)
                } catch (t: Throwable) {
                    CasLog.log(
                        "Service: Open Test Suit failed",
                        StackTraces.describe(t, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                    )
                }
                null
            }
            "max" -> MediationNetwork.MAX
            "admob" -> MediationNetwork.ADMOB
            "is" -> MediationNetwork.IRONSOURCE
            else -> null
        }
        if (testSuitNetwork != null) {
            if (CasSdk.settings.debugMode) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    logTag + ": " + testSuitNetwork.label + " Begin early init for Test Suit"
                )
            }
            initNetwork(testSuitNetwork, true)
        }

        // Rebuild managers content from new configuration.
        managers = managers.map { old ->
            old?.let { pack ->
                val updated = AdFormatManagerFactory.create(
                    pack.format, config.casId, remoteData,
                    remoteData.formatWeights[pack.format.index]
                )
                if (updated != null) {
                    updated.listener = pack.listener
                    updated.options = pack.options
                    updated.restore()
                }
                pack.listener = null
                pack.units.forEach {
                    it.destroy()
                }
                updated
            }
        }.toTypedArray()

        remoteData.units.forEach { it.invalidate() }

        // A pending init failure is cleared here, and the config timeout is reset with 60000.
        if (initError != null) {
            initError = null
            config.resetTimeout(60000)
        }

        // The tenjin service is removed from Services when its SDK class cannot be found.
        Services.tenjin?.let { tenjin ->
            val clazz = InternalUtils.findClass("com.tenjin.android.TenjinSDK")
            if (clazz == null) {
                if (CasSdk.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Tenjin Service: SDK Not included")
                }
                Services.tenjin = null
            } else {
                val tjn = tenjin.initialize(clazz)
                if (tjn != null) {
                    try {
                        val appSubversion: String? = appInfo.appVersion
                        if (appSubversion != null) {
                            // The subversion is the text after the first dash parsed as an Int:
                            // "2.3-7" gives 7, while "2.3-beta" or "2.3-1-2" give null and nothing
                            // is sent.
                            val vDash: Int =
                                appSubversion.indexOf('-', 0, false)
                            if (vDash != -1) {
                                val version =
                                    appSubversion.substring(vDash + 1).toIntOrNull()
                                if (version != null) {
                                    if (CasSdk.settings.debugMode) {
                                        Log.println(
                                            Log.DEBUG, "CAS.AI",
                                            "Tenjin Service: Append app subversion: " + version
                                        )
                                    }
                                    clazz.getMethod(
                                        "appendAppSubversion",
                                        Int::class.javaPrimitiveType
                                    ).invoke(tjn, version)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        CasLog.log(
                            "Tenjin Service: Failed to set A/B test subversion",
                            StackTraces.describe(t, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    if (tenjin.apiKey != null) {
                        try {
                            // Consent is forwarded only when "tenjin_set_consent" is enabled. With
                            // opt-out status 1 or consent for 33 denied, "tenjin_opt_out_list"
                            // picks the action. An absent list sends three default params, "none"
                            // opts in and "all" opts out. Any other value is split on commas, so
                            // "imei,mac" becomes two params.
                            if (config.getBoolean("tenjin_set_consent")) {
                                val privacy = Services.privacy
                                if (privacy.optOutStatus == 1 || privacy.consentFor(33) == false) {
                                    val optOutList = config
                                        .getString("tenjin_opt_out_list")
                                    if (optOutList == null) {
                                        clazz.getMethod(
                                            "optOutParams",
                                            Array<String>::class.java
                                        ).invoke(
                                            tenjin.sdkInstance,
                                            arrayOf(
                                                "advertising_id",
                                                "limit_ad_tracking",
                                                "imei"
                                            )
                                        )
                                    } else if (optOutList == "none") {
                                        clazz.getMethod("optIn").invoke(tjn)
                                    } else if (optOutList == "all") {
                                        clazz.getMethod("optOut").invoke(tjn)
                                    } else {
                                        clazz.getMethod(
                                            "optOutParams",
                                            Array<String>::class.java
                                        ).invoke(
                                            tenjin.sdkInstance,
                                            optOutList.split(',').toTypedArray()
                                        )
                                    }
                                } else {
                                    clazz.getMethod("optIn").invoke(tjn)
                                }
                            }
                        } catch (t: Throwable) {
                            CasLog.log(
                                "Tenjin Service: Failed to set User consent",
                                StackTraces.describe(t, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                            )
                        }
                        try {
                            val cache =
                                config.getBoolean("tenjin_cache")
                            // The argument type is the boxed Boolean, so the reflective lookup
                            // matches a method taking java.lang.Boolean.
                            clazz.getMethod(
                                "setCacheEventSetting",
                                Boolean::class.javaObjectType
                            ).invoke(tjn, cache)
                        } catch (t: Throwable) {
                            CasLog.log(
                                "Tenjin Service: Failed to setCacheEventSetting",
                                StackTraces.describe(t, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                            )
                        }
                        // connect runs after the consent and cache steps, whether or not those
                        // steps threw.
                        tenjin.connect()
                    }
                }
            }
        }

        // Success is reported to initRequest before listeners are notified by completeInit below.
        initRequest.onSuccess()
        manager?.apply {
            // Autoload stays off when loadingMode is 5; otherwise flag bit 2 enables interstitial
            // and bit 4 enables rewarded, so flags 6 enables both and flags 2 only interstitial.
            val autoload = CasSdk.settings.loadingMode != 5
            interstitial.setAutoload(autoload && (flags and 2) == 2)
            rewarded.setAutoload(autoload && (flags and 4) == 4)
        }

        // Success clears initError and posts a notification, after which notifyListeners drops the
        // listeners.
        completeInit(null, null)
    }

    /**
     * Applies remoteData to one network's adapter and starts its early init when asked.
     */
    fun initNetwork(
        network: MediationNetwork,
        first: Boolean
    ) {
        val service = network.getAdapter(false)
        // Networks whose adapter resolves to NoneAdapter.instance are skipped entirely.
        if (service === NoneAdapter.instance) return

        service.config.applyRemote(remoteData, null)
        if (service.config.adapterInfo != null) {
            // Early init runs when first is true or the "early_init" option is 1; that option
            // defaults to 1 when the adapter status is 3 and to 0 otherwise.
            if (first || service.config.getIntParameter("early_init", if (service.config.status == AdapterConfig.FAILED) 1 else 0) == 1) {
                service.config.prepareInit(config.casId, null)
                    ?.initEarly()
            }
        }
    }

    /**
     * Handles the outcome of a config request: a message reports a failure, a config replaces or
     * merges remoteData, and both null mean continuing with the data already loaded.
     */
    fun onRemoteConfigLoaded(remoteConfig: RemoteConfigData?, message: String?) {
        // "Bad internet" always fails, and "Server error" continues only if existing units exist.
        // "Connection failed" fails on attempts 1 and 2, and from attempt 3 continues if units
        // exist. Any other message fails with error 10.
        if (message != null) {
            when (message) {
                "Bad internet" -> return completeInit(AdError.NO_CONNECTION, "Connection failed")
                "Server error" -> {
                    if (remoteData.units.isEmpty()) return completeInit(AdError(0, message), message)
                }
                "Connection failed" -> {
                    connectionAttempts++
                    if (connectionAttempts < 3) return completeInit(AdError.NO_CONNECTION, message)
                    if (remoteData.units.isEmpty()) return completeInit(AdError(0, message), message)
                }
                "Not registered ID" -> {
                    Log.println(
                        Log.ERROR, "CAS.AI",
                        logTag + ": " + "CAS ID is not registered in system: ${config.casId}"
                    )
                    return completeInit(AdError(10, message), message)
                }
                else -> return completeInit(AdError(10, message), message)
            }
        }

        // Applying new Config
        if (remoteConfig != null) {
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", logTag + ": Apply new remote configuration")
            }
            // In test mode the new config is merged into the test config built in init rather than
            // replacing it.
            if (Services.isTestMode()) {
                remoteData.merge(remoteConfig)
            } else {
                remoteData = remoteConfig
            }
        } else if (!Services.networkState.isConnected()) {
            // Without a new config and without connectivity, init fails instead of running on the
            // current data.
            return completeInit(AdError.NO_CONNECTION, "Connection failed")
        }

        // mainConfig replaces config.params under config.lock and becomes null when absent,
        // and pausedNets pauses the listed networks.
        remoteData.extras?.let { json ->
            synchronized(config.lock) {
                config.params = json.optJSONObject("mainConfig")
                    ?.let { JsonUtils.toSettings(it) }
            }
            InternalUtils.optStringArray(json, "pausedNets")?.let {
                MediationNetwork.pause(it.asList(), "Remote config")
            }
        }

        Services.getMetadata("disableMediationSources")
            ?.let {
                // The "disableMediationSources" metadata is a comma-separated list, so "a,b"
                // pauses two networks.
                MediationNetwork.pause(it.split(','), "Metadata")
            }

        // The default of -1 leaves the IO pool unchanged, while 0 and above set its core size.
        val ioThreads = config.getIntParameter("io_threads", -1)
        if (ioThreads > -1) {
            CASHandler.ioExecutor().setCorePoolSize(ioThreads)
        }

        // Apply new configurations for all services
        arrayOf<RemoteConfigListener>(
            CasSdk.settings, Services.lifecycleService, appInfo,
            Services.eventsService, Services.privacy, statistics, identity
        ).forEach {
            // Each service reads its settings from this adapter, so remoteData and extras must
            // already be in place here.
            it.onRemoteConfig(this)
        }
        Services.tenjin?.onRemoteConfig(this)

        // extras are cleared after use, so a later pass over the same data does not apply them
        // again.
        remoteData.extras = null
        // run then completes initialization, unless it postpones itself.
        run()
    }

    /**
     * Removes a unit from its format's list under lock and logs a warning; a missing list or unit
     * changes nothing.
     */
    fun disableUnit(format: AdFormat, data: AdSource) {
        synchronized(lock) {
            unitsByFormat[format.index]?.remove(data)
        }
        Log.println(Log.WARN, "CAS.AI", logTag + ": " + "${data.name} configuration disabled as invalid")
    }

    fun casIdentifier(): String = config.casId
}
