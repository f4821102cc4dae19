package it.dallaro.startstop.retrofit

/**
 * Fallback base URL, used only when the stored URL preference is empty.
 */
var GLOBAL_BASE_URL : String = ""
