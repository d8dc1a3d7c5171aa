/*
 * What an InitialConfiguration hands back: the manager of one CAS ID.
 */
package com.velvovik.sdk

internal interface MediationManager {
    val managerId: String
}
