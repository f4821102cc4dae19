@file:JvmName("LoginActivityKt")

package it.dallaro.startstop.controller

import android.content.SharedPreferences
import it.dallaro.startstop.database.DatabaseHelper

/**
 * Set by each activity in its initData (LoginActivity first) and read by the services.
 */
lateinit var preferences: SharedPreferences
lateinit var editor: SharedPreferences.Editor
lateinit var databaseHelper: DatabaseHelper
