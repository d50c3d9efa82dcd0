package ca.ls3.softphone.core

/** Where the session survives a restart. [host] empty means "not paired". [announced] is the
 *  set of alert ids already notified, so a restart doesn't re-announce the whole backlog.
 *  [portalUser] is who is signed in on the portal side. */
interface NetPortalStore {
    var host: String
    var token: String
    var portalUser: String
    /** Every paired network this device keeps, as one JSON blob. Empty by default. */
    var networksJson: String get() = ""; set(value) {}
    var pollSeconds: Int
    var announced: Set<Int>
    /** The last decoded dashboard snapshot (JSON). Empty by default. */
    var lastSnapshot: String get() = ""; set(value) {}
}
