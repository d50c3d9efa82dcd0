package ca.ls3.softphone.core

// Native entry points of the bridge tunnel, implemented in a JNI library.
object BridgeTunJni {
    // Starts the native tunnel; returns a nullable status string from native code.
    @JvmStatic external fun start(
        uapi: String,
        address: String,
        mtu: Int,
        routes: String,
        socksPort: Int,
        sipPort: Int,
        sipTarget: String,
    ): String?

    // Stops the native tunnel.
    @JvmStatic external fun stop()
}
