package ca.ls3.softphone.core

/**
 * Bundles a NetAlert list with two integer ID sets, gone and openIds.
 */
class AlertDiff(val fresh: List<NetAlert>, val gone: Set<Int>, val openIds: Set<Int>)
