package ca.ls3.softphone.core

/** An audio device and whether it can capture and/or play sound. */
data class AudioDevice(
    val id: Int,
    val name: String,
    val canCapture: Boolean,
    val canPlay: Boolean,
)
