package it.dallaro.startstop

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.github.gcacace.signaturepad.views.SignaturePad
import it.dallaro.startstop.controller.LoginActivity
import it.dallaro.startstop.controller.TaskActivity
import it.dallaro.startstop.controller.TaskListActivity
import it.dallaro.startstop.controller.databaseHelper
import it.dallaro.startstop.controller.editor
import it.dallaro.startstop.controller.preferences
import it.dallaro.startstop.database.DatabaseHelper
import it.dallaro.startstop.model.Task
import it.dallaro.startstop.service.ConnectivityReceiver
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val MARIO = "mario.rossi@example.com"
const val MARIO_PASSWORD = "mario2026"
const val LAURA = "laura.bianchi@example.com"
const val LAURA_PASSWORD = "laura2026"

/** Runs what the main looper holds until the condition holds, for at most ten seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Logs in through LoginActivity and returns the intent of the screen it starts, or null. */
fun logIn(url: String, email: String = MARIO, password: String = MARIO_PASSWORD, expectNext: Boolean = true): Intent? {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.url).setText(url)
    login.findViewById<EditText>(R.id.email).setText(email)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<Button>(R.id.loginButton).performClick()
    var next: Intent? = null
    if (!expectNext) {
        waitUntil { org.robolectric.shadows.ShadowToast.getLatestToast() != null }
        return shadowOf(login).nextStartedActivity
    }
    waitUntil { shadowOf(login).nextStartedActivity?.also { next = it } != null }
    return next
}

/** Opens the list, as after logging in, and waits for its tasks. */
fun openList(intent: Intent): TaskListActivity {
    val list = Robolectric.buildActivity(TaskListActivity::class.java, intent).setup().get()
    waitUntil { list.findViewById<ListView>(R.id.task_list).adapter != null }
    return list
}

/** The view the list's adapter makes for a row. */
fun row(list: TaskListActivity, position: Int): View {
    val listView = list.findViewById<ListView>(R.id.task_list)
    return listView.adapter.getView(position, null, listView)
}

/** Clicks a row of the list and opens the screen it starts. */
fun openTask(list: TaskListActivity, position: Int): TaskActivity {
    list.findViewById<ListView>(R.id.task_list).performItemClick(row(list, position), position, position.toLong())
    return Robolectric.buildActivity(TaskActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
}

/** Sets the top-level preferences, editor and databaseHelper, as each screen's initData does. */
fun initGlobals() {
    val app = RuntimeEnvironment.getApplication()
    preferences = PreferenceManager.getDefaultSharedPreferences(app)
    editor = preferences.edit()
    databaseHelper = DatabaseHelper(app)
}

fun task(id: Int, userId: Int = 1, completed: Int = 0) = Task(
    id, "Evento $id", "Titolo $id", 1797494400, 1797508800, "3", "B", "12", "Cliente", "Fattura", "Rif", "Tel",
    "Operatore", "Ordine", "Muletto", "", userId, completed, "new", 0, "", 0
)

/** How many connectivity receivers the screens hold registered now. */
fun connectivityReceivers() =
    shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.broadcastReceiver is ConnectivityReceiver }

/** Draws a stroke on the pad, as a finger would. */
fun sign(pad: SignaturePad) {
    val time = SystemClock.uptimeMillis()
    pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
    pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 60f, 40f, 0))
    pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 120f, 80f, 0))
}
