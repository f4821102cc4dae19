package it.dallaro.startstop.model

/**
 * The logged-in operator, stored as Gson JSON under the "user" preference.
 */
class User(val id: Int, val name: String?, val surname: String?)
