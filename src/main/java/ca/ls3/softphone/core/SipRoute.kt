package ca.ls3.softphone.core

/**
 * The current SIP route (proxy); null when none is set.
 */
object SipRoute {
  /**
   * Volatile so readers on other threads see the latest route.
   */
  @Volatile
  var proxy: String? = null
    private set

  /** Fired when the route changes, so a live registration can follow it. */
  var onChange: (() -> Unit)? = null

  /** Fired by [moved], whether or not the route itself changed. */
  var onMoved: (() -> Unit)? = null

  fun moved() {
    onMoved?.invoke()
  }

  /** Updates the route, firing [onChange] only when it actually differs. */
  fun set(newProxy: String?) {
    // Setting the same route again never fires onChange.
    if (newProxy == proxy) return
    proxy = newProxy
    onChange?.invoke()
  }
}
