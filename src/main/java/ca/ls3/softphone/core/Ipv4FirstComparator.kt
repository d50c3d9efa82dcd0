package ca.ls3.softphone.core

import java.net.InetAddress

/** IPv4 first, IPv6 second. */
class Ipv4FirstComparator : Comparator<InetAddress> {
    /**
     * Only the address family is compared; addresses of the same family compare equal.
     */
    override fun compare(a: InetAddress, b: InetAddress) = compareValues(
        if (a.address.size == 4) 0 else 1, // 0 if IPv4, 1 if IPv6
        if (b.address.size == 4) 0 else 1,
    )
}
