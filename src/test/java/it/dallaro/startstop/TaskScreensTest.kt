/*
 * Robolectric tests that drive the task list, task and stop screens against a local booking server
 * and then check the screens, the local database and the server's copy of each task. Every test
 * logs in, opens a task from the list and takes the started intents by hand to build the next
 * activity. Syncing runs in the background, so checks wait for the server state and the local
 * history to settle. Several tests stop the server to force the offline path and read what stays
 * queued in the database.
 */
package it.dallaro.startstop

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.gcacace.signaturepad.views.SignaturePad
import it.dallaro.startstop.controller.StopActivity
import it.dallaro.startstop.controller.TaskActivity
import it.dallaro.startstop.controller.TaskListActivity
import it.dallaro.startstop.controller.databaseHelper
import it.dallaro.startstop.service.CommonService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.BookingServer
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TaskScreensTest {

    /**
     * A new instance is made for each test, so each test gets its own server, with its data
     * freshly loaded and a new free port.
     */
    private val server = BookingServer()
    private val url = server.start()

    @After
    fun stopServer() = server.stop()

    private fun click(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun historyOf(taskId: Int) = databaseHelper.getHistorianList(taskId, 1)

    /**
     * Robolectric only records an activity launch, so the StopActivity is built from the intent
     * that the stop click queued.
     */
    private fun openStop(task: TaskActivity): StopActivity {
        click(task, R.id.stopButton)
        return Robolectric.buildActivity(StopActivity::class.java, shadowOf(task).nextStartedActivity).setup().get()
    }

    @Test
    fun taskScreenShowsTheStoredTask() {
        val task = openTask(openList(logIn(url)!!), 0)
        assertEquals("Fiera del Mobile", text(task, R.id.title))
        assertEquals("PAD. 3 - B12", text(task, R.id.subtitle))
        assertEquals("Arredo Srl", text(task, R.id.client_name))
        assertEquals("Sig. Verdi", text(task, R.id.rif_client_name))
        assertEquals("Muletto: 2,5 t", text(task, R.id.product))
        assertEquals("Scarico dal retro", text(task, R.id.note_name))
        // The first task has a note and extra info, so the note row shows and the info button
        // opens a dialog; the second task has neither, so the note row is invisible and the button
        // is gone.
        assertEquals(View.VISIBLE, task.findViewById<View>(R.id.nota).visibility)
        task.findViewById<ImageButton>(R.id.info).performClick()
        val info = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Portare 4 pallet", info.findViewById<TextView>(android.R.id.message)!!.text.toString())

        val other = openTask(openList(logIn(url)!!), 1)
        assertEquals(View.INVISIBLE, other.findViewById<View>(R.id.nota).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.info).visibility)
    }

    @Test
    fun startRunsTheClockAndSyncsTheStartEvent() {
        val task = openTask(openList(logIn(url)!!), 0)
        click(task, R.id.tempPlayButton)
        assertEquals(101, CommonService().getRunningTaskID())
        assertEquals("Pausa", text(task, R.id.playButton))
        // An empty history means the start event was sent and cleared; the server marks the task
        // "progress" when it receives a start event.
        waitUntil { server.task(101)["state"].asString == "progress" && historyOf(101).isEmpty() }

        // With the server down, the pause event cannot be sent, so it stays as one history row and
        // the task is listed as not synchronized.
        server.stop()
        click(task, R.id.playButton)
        waitUntil { databaseHelper.getNotSynchronizedDetailTaskList(1).any { it.taskId == 101 } }
        assertEquals(1, historyOf(101).size)
    }

    @Test
    fun pauseAndRestartAccumulateAndSync() {
        val task = openTask(openList(logIn(url)!!), 0)
        click(task, R.id.tempPlayButton)
        waitUntil { historyOf(101).isEmpty() }
        // The server adds whole timestamp differences on pause, so waiting just over a second
        // makes the stored duration at least 1.
        Thread.sleep(1100)
        click(task, R.id.playButton)
        assertEquals("Riprendi", text(task, R.id.playButton))
        // Pausing clears the running task, so -1 here pairs with 101 after a start.
        assertEquals(-1, CommonService().getRunningTaskID())
        waitUntil { server.task(101)["state"].asString == "pending" && historyOf(101).isEmpty() }
        assertTrue(server.task(101)["duration"].asLong >= 1)

        click(task, R.id.playButton)
        assertEquals("Pausa", text(task, R.id.playButton))
        waitUntil { server.task(101)["state"].asString == "progress" && historyOf(101).isEmpty() }
        task.onBackPressed()
        // The local duration is checked against 1000, while the server's duration is checked
        // against 1.
        assertTrue(databaseHelper.getDetailTask(101, 1).currentDuration!! >= 1000)
    }

    @Test
    fun stopAndBackKeysSaveAndMove() {
        val task = openTask(openList(logIn(url)!!), 0)
        click(task, R.id.tempPlayButton)
        val stop = openStop(task)
        // Opening the stop screen keeps the task marked as started and passes its id as the
        // "taskId" extra.
        assertEquals(1, databaseHelper.getDetailTask(101, 1).isTaskStarted)
        assertEquals(101, stop.intent.getIntExtra("taskId", -1))

        stop.onBackPressed()
        val again = shadowOf(stop).nextStartedActivity
        assertEquals(TaskActivity::class.java.name, again.component!!.className)
        assertEquals(101, again.getIntExtra("taskId", -1))

        task.onBackPressed()
        assertEquals(TaskListActivity::class.java.name, shadowOf(task).nextStartedActivity.component!!.className)

        // Setup resumes the activity, and then pause and resume run again; the count rising by
        // exactly one means pausing undoes the registration that resuming makes.
        val registered = connectivityReceivers()
        Robolectric.buildActivity(TaskActivity::class.java, task.intent).setup().pause().resume()
        assertEquals(registered + 1, connectivityReceivers())
    }

    @Test
    fun stopScreenShowsTheTaskAndTakesSignatureOrReason() {
        val task = openTask(openList(logIn(url)!!), 0)
        click(task, R.id.tempPlayButton)
        val stop = openStop(task)
        assertEquals("Montaggio stand", text(stop, R.id.title_definition))
        assertEquals("240 min.", text(stop, R.id.duration_value))
        assertEquals("Arredo Srl", text(stop, R.id.company_definition))
        assertEquals("Mario Rossi", text(stop, R.id.user_data))
        assertFalse(stop.findViewById<Button>(R.id.confirmButton).isEnabled)

        // Drawing enables confirm and clear, and clearing disables confirm again.
        sign(stop.findViewById(R.id.signaturePad))
        assertTrue(stop.findViewById<Button>(R.id.confirmButton).isEnabled)
        assertTrue(stop.findViewById<Button>(R.id.clearButton).isEnabled)
        click(stop, R.id.clearButton)
        assertFalse(stop.findViewById<Button>(R.id.confirmButton).isEnabled)

        // Choosing a reason in the spinner also enables confirm, without a signature, and disables
        // the signature pad.
        stop.findViewById<Spinner>(R.id.clientMenu).setSelection(1)
        waitUntil { stop.findViewById<Button>(R.id.confirmButton).isEnabled }
        assertFalse(stop.findViewById<SignaturePad>(R.id.signaturePad).isEnabled)

        // The first pencil click opens the company name for editing; the second copies the typed
        // text into the label and into newCustomer.
        click(stop, R.id.icon_edit_pencil)
        stop.findViewById<EditText>(R.id.edit_text_company_definition).setText("Arredo Nord Srl")
        click(stop, R.id.icon_edit_pencil)
        assertEquals("Arredo Nord Srl", text(stop, R.id.company_definition))
        assertEquals("Arredo Nord Srl", stop.newCustomer)
    }

    @Test
    fun confirmSendsTheSignatureAndCompletesTheTask() {
        val task = openTask(openList(logIn(url)!!), 0)
        click(task, R.id.tempPlayButton)
        val stop = openStop(task)
        sign(stop.findViewById(R.id.signaturePad))
        click(stop, R.id.confirmButton)
        waitUntil { shadowOf(stop).peekNextStartedActivity() != null }

        val completed = server.task(101)
        assertTrue(completed["completed"].asBoolean)
        assertEquals("Arredo Srl", completed["customer_sign"].asString)
        val png = Base64.getMimeDecoder().decode(completed["signature"].asString)
        // A PNG file starts with one marker byte followed by the letters "PNG", so bytes 1 to 3
        // show the decoded signature is a PNG image.
        assertEquals("PNG", String(png, 1, 3))
        assertTrue(databaseHelper.getCompletedTaskList(1).isEmpty())
        val list = openList(shadowOf(stop).nextStartedActivity)
        // Once task 101 is completed the server leaves it out of the task list, so the reopened
        // list shows two tasks.
        assertEquals(2, list.findViewById<android.widget.ListView>(R.id.task_list).adapter.count)
    }

    @Test
    fun offlineCompletionIsSentOnReconnection() {
        val task = openTask(openList(logIn(url)!!), 0)
        click(task, R.id.tempPlayButton)
        waitUntil { historyOf(101).isEmpty() }
        val stop = openStop(task)
        stop.findViewById<Spinner>(R.id.clientMenu).setSelection(2)
        waitUntil { stop.findViewById<Button>(R.id.confirmButton).isEnabled }
        server.stop()
        click(stop, R.id.confirmButton)
        waitUntil { shadowOf(stop).peekNextStartedActivity() != null }
        // With the server stopped, the completion is kept locally as one completed task.
        assertEquals(1, databaseHelper.getCompletedTaskList(1).size)

        // The server restarts on the port taken from the stored URL, so the app reaches it at the
        // same address.
        server.start(url.substringAfterLast(":").toInt())
        // The connectivity broadcast makes the app send its queued completion, which empties the
        // local completed list.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { databaseHelper.getCompletedTaskList(1).isEmpty() }
        assertTrue(server.task(101)["completed"].asBoolean)
        assertEquals("Il cliente rifiuta di firmare", server.task(101)["note"].asString)
        // A refusal reason was chosen instead of a signature, so the server stores the note and an
        // empty signature.
        assertEquals("", server.task(101)["signature"].asString)
    }
}
