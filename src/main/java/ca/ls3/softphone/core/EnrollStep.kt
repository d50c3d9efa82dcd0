/*
 * Generates a keypair, posts the public key with a device label and any replaces text, and on a
 * reply carrying a vpn object saves that config plus the private key, deletes the replaces file
 * and restarts the tunnel; any failure is only logged.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Join-token flow: make a key, redeem the token, install the config it mints. */
internal suspend fun enrollStep(post: suspend (JsonObject) -> JsonObject) {
    val (priv, pub) = VpnTunnel.keypair()
    // A missing or unreadable replaces file becomes an empty string instead of stopping
    // enrollment.
    val replaces = runCatching { VpnTunnel.replacesFile.readText().trim() }.getOrDefault("")
    runCatching {
        val label = VpnTunnel.deviceLabel().take(80)
        post(VpnTunnel.obj("pubkey" to pub, "label" to label, "replaces" to replaces))
    }.onSuccess { j ->
        val cfg = j["vpn"] as? JsonObject ?: return@onSuccess
        // Only pub is posted, while priv is merged into the config written here.
        VpnTunnel.writeSecret(
            VpnTunnel.configFile,
            JsonObject(cfg + ("privateKey" to JsonPrimitive(priv))),
        )
        VpnTunnel.replacesFile.delete()
        println("vpn: joined as ${cfg["address"]}")
        VpnTunnel.restart()
    }.onFailure { println("vpn: could not join yet: ${it.message}") }
}
