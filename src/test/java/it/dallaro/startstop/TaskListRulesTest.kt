/*
 * Tests the list rules below the screens: how TaskListActivityService.checkTaskFromRemote merges a
 * server list into the local tables, the three started and pressed checks, and how Adapter draws
 * each row. remote turns JSON objects built by json into TaskListResponse objects with Gson, so
 * each test states server data compactly. Everything runs on Robolectric's database and views,
 * reset by initGlobals before each test.
 */
package it.dallaro.startstop

import android.widget.FrameLayout
import android.widget.ImageView
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import it.dallaro.startstop.controller.Adapter
import it.dallaro.startstop.controller.databaseHelper
import it.dallaro.startstop.model.CompletedTask
import it.dallaro.startstop.model.Historian
import it.dallaro.startstop.retrofit.responses.TaskListResponse
import it.dallaro.startstop.service.AdapterService
import it.dallaro.startstop.service.CommonService
import it.dallaro.startstop.service.TaskListActivityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskListRulesTest {

    private val service = TaskListActivityService()

    @Before
    fun setUp() = initGlobals()

    /**
     * The objects are joined with ", " inside brackets to form one JSON array.
     */
    private fun remote(vararg tasks: String): List<TaskListResponse> =
        Gson().fromJson("[${tasks.joinToString()}]", Array<TaskListResponse>::class.java).toList()

    /**
     * Defaults are start 100, last_timestamp 200, duration 0 and event E.
     */
    private fun json(id: Int, state: String, start: Long = 100, last: Long = 200, duration: Long = 0, event: String = "E") =
        """{"id":$id,"event":"$event","state":"$state","start":$start,"last_timestamp":$last,"duration":$duration}"""

    @Test
    fun checkTaskFromRemoteAddsUpdatesAndDeletesLocalTasks() {
        // Task 102 is in progress with start 300, after its last_timestamp of 200.
        service.checkTaskFromRemote(remote(json(101, "new"), json(102, "progress", start = 300), json(103, "pending")), 1)
        // It is stored as new, while task 104 below keeps progress with the default start of 100.
        assertEquals("new", databaseHelper.getTask(102, 1).state)
        // Local history and a completion for 103 show what its removal deletes.
        databaseHelper.insertHistorian(Historian(103, "start", 150, 1))
        databaseHelper.insertCompletedTask(CompletedTask(103, 160, "", "nota", "Cliente", 1))

        // The second list drops 103, renames 101's event, and adds 104 and 105.
        service.checkTaskFromRemote(
            remote(json(101, "new", event = "Nuovo"), json(102, "progress", start = 300), json(104, "progress"),
            json(105, "progress", start = 300)), 1)

        assertEquals(listOf(101, 102, 104, 105), databaseHelper.getTaskList(1).map { it.taskId })
        assertEquals("Nuovo", databaseHelper.getTask(101, 1).event)
        assertEquals("new", databaseHelper.getTask(102, 1).state)
        assertEquals("progress", databaseHelper.getTask(104, 1).state)
        // The task kept in progress becomes the running task.
        assertEquals(104, CommonService().getRunningTaskID())
        assertEquals("new", databaseHelper.getTask(105, 1).state)
        // A task missing from the server loses its detail row, completion and history.
        assertFalse(databaseHelper.getDetailTaskList(1).any { it.taskId == 103 })
        assertTrue(databaseHelper.getCompletedTaskList(1).isEmpty())
        assertTrue(databaseHelper.getHistorianList(103, 1).isEmpty())
    }

    @Test
    fun checkTaskFromRemoteRebuildsDetailRowsAndTheRunningTask() {
        service.checkTaskFromRemote(remote(
            json(201, "progress", duration = 90), json(202, "pending", duration = 30),
            json(203, "new", start = 300, duration = 5), json(204, "new", duration = 7)), 1)

        val progress = databaseHelper.getDetailTask(201, 1)
        // A task in progress is pressed, started, running and synchronized.
        assertEquals(listOf(1, 1, 1, 1), listOf(progress.pressed, progress.isTaskStarted, progress.timeIsRunning, progress.synchronized))
        // The server duration is in seconds and is stored in milliseconds: 90 becomes 90_000.
        assertEquals(90_000L, progress.startDuration)
        val pending = databaseHelper.getDetailTask(202, 1)
        // A pending task is started but neither pressed nor running.
        assertEquals(listOf(0, 1, 0), listOf(pending.pressed, pending.isTaskStarted, pending.timeIsRunning))
        assertEquals(30_000L, pending.startDuration)
        // Task 203, with start 300 after last_timestamp, gets 0 despite duration 5.
        assertEquals(0L, databaseHelper.getDetailTask(203, 1).startDuration)
        // A new task with start 100 keeps its duration, 7 becoming 7_000, yet is not started.
        assertEquals(7_000L, databaseHelper.getDetailTask(204, 1).startDuration)
        assertEquals(0, databaseHelper.getDetailTask(204, 1).isTaskStarted)
        assertEquals(201, CommonService().getRunningTaskID())
    }

    @Test
    fun startedAndPressedLookOnlyAtTheListedTasks() {
        val tasks = listOf(task(1), task(2))
        // All three checks take the flag list and the task list and share one rule.
        for (started in listOf<(List<Int>?, List<it.dallaro.startstop.model.Task>) -> Boolean>(
            service::areTaskStarted, AdapterService()::areTaskStarted, AdapterService()::arePressed)) {
            // True when a flag is 1 at an index that has a task: flags 0, 1 over two tasks give
            // true.
            assertTrue(started(listOf(0, 1), tasks))
            // The third flag has no task, so it is ignored and the result is false.
            assertFalse(started(listOf(0, 0, 1), tasks))
            // A null flag list, or an empty task list, gives false.
            assertFalse(started(null, tasks))
            assertFalse(started(listOf(1), emptyList()))
        }
    }

    @Test
    fun adapterRowsShowGoRunningPausedAndDisabled() {
        val context = RuntimeEnvironment.getApplication()
        val noTask = ImageView(context)
        val parent = FrameLayout(context)
        val tasks = listOf(task(1), task(2))
        val dates = arrayListOf("17/12/2026", "18/12/2026")
        val hours = arrayListOf("08:00-12:00", "09:00-11:00")
        fun go(row: View) = row.findViewById<TextView>(R.id.text_view_go)

        // When the first flag list has 1 for row 0 and the second also has 1, that row is running.
        val running = Adapter(context, tasks, dates, hours, noTask, listOf(1, 0), listOf(1, 0))
        // The constructor hides noTask when there are tasks and shows it for an empty list.
        assertEquals(View.INVISIBLE, noTask.visibility)
        val runningRow = running.getView(0, null, parent)
        assertEquals("IN CORSO", go(runningRow).text)
        assertEquals(context.getColor(R.color.enabledText), runningRow.findViewById<TextView>(R.id.activity).currentTextColor)
        // While a row runs, every other row says GO in the disabled colour.
        val disabled = running.getView(1, null, parent)
        assertEquals("GO", go(disabled).text)
        assertEquals(context.getColor(R.color.colorDisabled), go(disabled).currentTextColor)
        // Reusing the running row's view for row 1 resets its label and both text colours.
        val recycled = running.getView(1, runningRow, parent)
        assertEquals("GO", go(recycled).text)
        assertEquals(context.getColor(R.color.colorDisabled), go(recycled).currentTextColor)
        assertEquals(context.getColor(android.R.color.black), recycled.findViewById<TextView>(R.id.activity).currentTextColor)

        // With the first flag at 0 and the second still 1, row 0 reads IN PAUSA.
        val paused = Adapter(context, tasks, dates, hours, noTask, listOf(0, 0), listOf(1, 0))
        assertEquals("IN PAUSA", go(paused.getView(0, null, parent)).text)
        // With nothing running, other rows' GO is black, even on a recycled view.
        assertEquals(context.getColor(android.R.color.black), go(paused.getView(1, null, parent)).currentTextColor)
        assertEquals(context.getColor(android.R.color.black), go(paused.getView(1, runningRow, parent)).currentTextColor)

        Adapter(context, emptyList(), arrayListOf(), arrayListOf(), noTask, emptyList(), emptyList())
        assertEquals(View.VISIBLE, noTask.visibility)
    }
}
