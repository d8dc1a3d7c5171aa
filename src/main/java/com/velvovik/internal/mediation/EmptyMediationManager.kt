package com.velvovik.internal.mediation

import com.velvovik.sdk.MediationManager

/** The manager that an init listener gets when no manager started the initialization. */
internal class EmptyMediationManager(override val managerId: String) : MediationManager
