/*
 * Drives LoginActivity and TaskListActivity end to end against the stub BookingServer. JUnit makes
 * a new instance for each test, so each test gets its own server, stopped afterwards. The tests
 * cover what login stores, the rows of the list, the fallback to cached tasks when the session or
 * the server is gone, row clicks blocked by a running task, the options menu, and the back dialog
 * with the five-minute relaunch.
 */
package it.dallaro.startstop

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import it.dallaro.startstop.controller.LoginActivity
import it.dallaro.startstop.controller.TaskActivity
import it.dallaro.startstop.controller.TaskListActivity
import it.dallaro.startstop.controller.databaseHelper
import it.dallaro.startstop.service.CommonService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.BookingServer
import java.time.Duration
import androidx.appcompat.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
class TaskListScreenTest {

    private val server = BookingServer()
    /**
     * start returns the base URL that logIn types into the address field.
     */
    private val url = server.start()

    @After
    fun stopServer() = server.stop()

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun logInStoresTheSessionAndOpensTheList() {
        val next = logIn(url)!!
        assertEquals(TaskListActivity::class.java.name, next.component!!.className)
        assertEquals(url, prefs().getString("URL", null))
        // Only the name=value part of the stub's cookie is kept, hence the session= prefix.
        assertTrue(prefs().getString("sessionId", "")!!.startsWith("session="))
        assertEquals(36, prefs().getString("token", "")!!.length)
        assertEquals(1, CommonService().getUserId())

        // Everything is cleared so the failed login can be shown to store no user.
        prefs().edit().clear().commit()
        // A wrong password gets a reply without a body, which the screen reports as bad
        // credentials.
        assertNull(logIn(url, password = "wrong", expectNext = false))
        assertEquals("Credenziali errate", ShadowToast.getTextOfLatestToast())
        assertNull(prefs().getString("user", null))
    }

    @Test
    fun listShowsTheServerTasks() {
        val list = openList(logIn(url)!!)
        val listView = list.findViewById<ListView>(R.id.task_list)
        // The stub serves three tasks; row 0 reads GO and row 1 reads IN PAUSA.
        assertEquals(3, listView.adapter.count)
        val first = row(list, 0)
        assertEquals("Fiera del Mobile", first.findViewById<TextView>(R.id.activity).text)
        assertEquals("3", first.findViewById<TextView>(R.id.pavillion_number).text)
        assertEquals("B", first.findViewById<TextView>(R.id.lane_number).text)
        assertEquals("12", first.findViewById<TextView>(R.id.parking_number).text)
        assertEquals("17/12/2026", first.findViewById<TextView>(R.id.date).text)
        assertEquals("GO", first.findViewById<TextView>(R.id.text_view_go).text)
        assertEquals("IN PAUSA", row(list, 1).findViewById<TextView>(R.id.text_view_go).text)
        assertEquals(View.INVISIBLE, list.findViewById<ImageView>(R.id.no_task).visibility)
    }

    @Test
    fun offlineListShowsTheCachedTasksOrReturnsToLogin() {
        val intent = logIn(url)!!
        openList(intent)
        // A stale session still lists the three tasks.
        prefs().edit().putString("sessionId", "session=expired").commit()
        assertEquals(3, openList(intent).findViewById<ListView>(R.id.task_list).adapter.count)
        server.stop()
        // With the server down, the tasks cached by earlier opens are still shown.
        val offline = openList(intent)
        assertEquals(3, offline.findViewById<ListView>(R.id.task_list).adapter.count)

        // With no server and no cached tasks, a dialog appears. Confirming it opens login and
        // removes sessionId.
        databaseHelper.writableDatabase.execSQL("DELETE FROM tasks")
        val empty = Robolectric.buildActivity(TaskListActivity::class.java, intent).setup().get()
        waitUntil { ShadowAlertDialog.getLatestDialog() != null }
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's follow-up work is queued on the main looper, so the looper must run before
        // checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)
        assertNull(prefs().getString("sessionId", null))
    }

    @Test
    fun rowOpensItsTaskUnlessAnotherIsRunning() {
        val list = openList(logIn(url)!!)
        val listView = list.findViewById<ListView>(R.id.task_list)
        listView.performItemClick(row(list, 0), 0, 0)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(TaskActivity::class.java.name, next.component!!.className)
        // The started intent carries the row's task id.
        assertEquals(101, next.getIntExtra("taskId", -1))

        // While task 101 runs, another row starts nothing and shows a message instead.
        CommonService().setRunningTaskID(101)
        listView.performItemClick(row(list, 2), 2, 2)
        assertNull(shadowOf(list).nextStartedActivity)
        assertEquals("Un'altra attività è in corso", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuSynchronizesLogsOutAndShowsOffline() {
        // Laura's account shows logout and hides the offline item.
        val list = openList(logIn(url, LAURA, LAURA_PASSWORD)!!)
        val menu = PopupMenu(list, list.findViewById(R.id.task_list)).menu
        list.onCreateOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.logout).isVisible)
        assertFalse(menu.findItem(R.id.offline).isVisible)

        // Synchronize relaunches the list screen.
        list.onOptionsItemSelected(menu.findItem(R.id.synchronize))
        assertEquals(TaskListActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        list.onOptionsItemSelected(menu.findItem(R.id.logout))
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A confirmed logout opens login and removes the stored user.
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertFalse(prefs().contains("user"))
    }

    @Test
    fun logoutHiddenWhileATaskIsStartedAndOfflineShown() {
        val list = openList(logIn(url)!!)
        val connectivity = list.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device offline: the offline item shows and synchronize
        // hides. Logout also hides for Mario, whose list has a paused task.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val menu = PopupMenu(list, list.findViewById(R.id.task_list)).menu
        list.onCreateOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.logout).isVisible)
        assertFalse(menu.findItem(R.id.synchronize).isVisible)
        assertTrue(menu.findItem(R.id.offline).isVisible)
    }

    @Test
    fun backAsksAndTheListRelaunchesEveryFiveMinutes() {
        val screen = Robolectric.buildActivity(TaskListActivity::class.java, logIn(url)!!).setup()
        val list = screen.get()
        // A pause followed by a resume leaves one connectivity receiver registered, not two.
        screen.pause().resume()
        assertEquals(1, connectivityReceivers())
        list.onBackPressed()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the back dialog does not finish the screen.
        assertFalse(list.isFinishing)

        // Five minutes on the main looper start the list again, exactly once: nextStartedActivity
        // removes what it returns, and the second read is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(TaskListActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertNull(shadowOf(list).nextStartedActivity)
    }
}
