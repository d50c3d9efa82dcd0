package ca.ls3.softphone.core

private const val QUALITY_ENDPOINT = "https://reports.example/bridge/report.php"

private const val DEFAULT_CAPTURE_DEV = -1
private const val DEFAULT_PLAYBACK_DEV = -2

/**
 * Values outside 0..6 map to "STATE_<n>", so 9 gives "STATE_9".
 */
internal fun stateName(state: Int): String = when (state) {
    0 -> "NULL"
    1 -> "CALLING"
    2 -> "INCOMING"
    3 -> "EARLY"
    4 -> "CONNECTING"
    5 -> "CONFIRMED"
    6 -> "DISCONNECTED"
    else -> "STATE_$state"
}
