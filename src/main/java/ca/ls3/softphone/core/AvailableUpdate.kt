package ca.ls3.softphone.core

/** A release that is available, together with the URL it can be fetched from. */
data class AvailableUpdate(val info: ReleaseInfo, val url: String) {
    /**
     * Read from info on every access, so it always matches the wrapped release.
     */
    val version: String get() = info.version
}
