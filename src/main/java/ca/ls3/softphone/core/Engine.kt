/*
 * Holds constants for the core package and turns PJSIP invite-session state codes into short text
 * names.
 */
package ca.ls3.softphone.core

import org.pjsip.pjsua2.pjsip_inv_state

private const val QUALITY_ENDPOINT = "https://reports.example/bridge/report.php"

internal const val DEFAULT_CAPTURE_DEV = -1
internal const val DEFAULT_PLAYBACK_DEV = -2

/**
 * Known states map to their bare name, so PJSIP_INV_STATE_CONFIRMED gives "CONFIRMED"; any other
 * code falls to the else branch, so 9 gives "STATE_9".
 */
internal fun stateName(state: Int): String = when (state) {
    pjsip_inv_state.PJSIP_INV_STATE_NULL -> "NULL"
    pjsip_inv_state.PJSIP_INV_STATE_CALLING -> "CALLING"
    pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> "INCOMING"
    pjsip_inv_state.PJSIP_INV_STATE_EARLY -> "EARLY"
    pjsip_inv_state.PJSIP_INV_STATE_CONNECTING -> "CONNECTING"
    pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> "CONFIRMED"
    pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED -> "DISCONNECTED"
    else -> "STATE_$state"
}
