package ca.ls3.softphone.core

/** A user-readable portal error. [unlinked] marks the session as no longer valid; [forbidden]
 *  marks this particular request as refused while the pairing itself still stands. */
class NetPortalException(
    message: String,
    val unlinked: Boolean = false,
    val forbidden: Boolean = false,
) : Exception(message)
