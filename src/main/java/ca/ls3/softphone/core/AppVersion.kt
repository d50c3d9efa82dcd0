package ca.ls3.softphone.core

import java.util.Properties

/** The version that the build file names, read from the resource the build fills in. */
object AppVersion {
    val value: String by lazy {
        Properties().apply {
            AppVersion::class.java.getResourceAsStream("version.properties")?.use { load(it) }
        }.getProperty("version", "0")
    }
}
