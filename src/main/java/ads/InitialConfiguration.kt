/*
 * The result of initialization: the error message (null on success), the manager, where the
 * configuration came from, whether the consent flow should be shown and the consent status.
 */
package ads

import com.velvovik.sdk.MediationManager

internal class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val configurationSource: String,
    val isConsentRequired: Boolean,
    val consentFlowStatus: Int
)
