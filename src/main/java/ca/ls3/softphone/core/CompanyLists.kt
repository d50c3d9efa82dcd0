package ca.ls3.softphone.core

/** A company's named lists for an account. */
data class CompanyLists(val account: String, val company: String, val lists: List<NamedList>, val mine: Int, val given: Int)
