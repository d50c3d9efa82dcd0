package ca.ls3.softphone.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Routes sockets through the VPN. Connection openers that resolve their proxy
 * through [ProxySelector.getDefault] go through this selector.
 *
 *   * host on the VPN      → SOCKS  127.0.0.1:port (9 when no port is set)
 *   * host not on the VPN  → the previous selector, else NO_PROXY
 *   * no VPN config        → the previous selector, else NO_PROXY
 */
class InstalledSelector(private val before: ProxySelector?) : ProxySelector() {
    override fun select(uri: URI?): List<Proxy> {
        val host = uri?.host
        if (host != null && VpnTunnel.configFile.isFile && VpnTunnel.routed(host)) {
            val port = VpnTunnel.port.takeIf { it > 0 } ?: 9
            return listOf(
                Proxy(
                    Proxy.Type.SOCKS,
                    InetSocketAddress("127.0.0.1", port),
                ),
            )
        }
        return before?.select(uri) ?: listOf(Proxy.NO_PROXY)
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        before?.connectFailed(uri, sa, ioe)
    }
}
