@file:JvmName("StopActivityServiceKt")

package it.dallaro.startstop.service

/**
 * Shared by every StopActivityService instance. An empty value means no client is chosen.
 */
var selectedNote = ""
