/*
 * Receives the results of one load through the mediation chain.
 */
package com.velvovik.mediation.api;

import ads.AdError;
import com.velvovik.mediation.core.LoadedAd;
import com.velvovik.mediation.core.MediationAd;
import com.velvovik.mediation.core.MediationRequest;

public interface AdLoadListener {
    String getLogTag();

    /** The network made the ad object; its load goes on. */
    void onAdCreated(MediationRequest request, LoadedAd content);

    void onAdLoaded(MediationRequest request, MediationAd ad);

    void onAdLoadFailed(MediationRequest request, AdError error);
}
