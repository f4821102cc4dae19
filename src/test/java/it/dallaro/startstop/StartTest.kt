/*
 * Covers the entry path. The login screen refuses a form with an empty field, and a stored flag
 * sends the app straight to the list. The list then builds its action bar, its list view and a
 * menu with a synchronize item. No server is used in either test.
 */
package it.dallaro.startstop

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupMenu
import org.robolectric.RuntimeEnvironment
import it.dallaro.startstop.controller.LoginActivity
import it.dallaro.startstop.controller.TaskListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun loginScreenRefusesAnEmptyField() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The password is left empty, so login stops before any request.
        login.findViewById<EditText>(R.id.url).setText("http://127.0.0.1:1")
        login.findViewById<EditText>(R.id.email).setText("mario.rossi@example.com")
        login.findViewById<Button>(R.id.loginButton).performClick()

        assertEquals("Compila tutti i campi", ShadowToast.getTextOfLatestToast())
        // Nothing was started, as the check returns before the call.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun storedUserGoesStraightToTheTaskList() {
        // Both keys are committed before LoginActivity is built, because its onCreate reads the
        // flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("user", """{"id":1,"name":"Mario","surname":"Rossi"}""")
            .putBoolean("goToTaskListActivity", true).commit()

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next: Intent = shadowOf(login).nextStartedActivity
        assertEquals(TaskListActivity::class.java.name, next.component!!.className)

        val list = Robolectric.buildActivity(TaskListActivity::class.java, next).setup().get()
        assertNotNull(list.supportActionBar)
        assertNotNull(list.findViewById<ListView>(R.id.task_list))
        // PopupMenu only supplies an empty Menu for onCreateOptionsMenu to inflate into.
        val menu = PopupMenu(list, list.findViewById(R.id.task_list)).menu
        list.onCreateOptionsMenu(menu)
        assertNotNull(menu.findItem(R.id.synchronize))
    }
}
