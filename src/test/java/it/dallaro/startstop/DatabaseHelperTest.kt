/*
 * Exercises DatabaseHelper directly on Robolectric's database, with initGlobals run before each
 * test. The tests cover which rows the list queries return, which columns each of the two detail
 * updates writes, and that deletes match the task id and user id together.
 */
package it.dallaro.startstop

import it.dallaro.startstop.controller.databaseHelper
import it.dallaro.startstop.model.CompletedTask
import it.dallaro.startstop.model.DetailTask
import it.dallaro.startstop.model.Historian
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    @Before
    fun setUp() = initGlobals()

    /**
     * Every row is pressed, started and running with fixed times; only the task, the user and
     * synchronized vary.
     */
    private fun detail(taskId: Int, userId: Int, synchronized: Int) =
        DetailTask(1, 1, 1, userId, taskId, 10, 20, 30, synchronized, 40)

    @Test
    fun listsHoldOnlyOpenTasksAndUnsynchronizedDetailRows() {
        databaseHelper.insertTask(task(1))
        // Task 2 is completed and task 3 belongs to user 2, so only task 1 is listed for user 1.
        databaseHelper.insertTask(task(2, completed = 1))
        databaseHelper.insertTask(task(3, userId = 2))
        assertEquals(listOf(1), databaseHelper.getTaskList(1).map { it.taskId })

        databaseHelper.insertDetailTask(detail(1, 1, 0))
        // Rows already synchronized, and rows of other users, are left out of the unsynchronized
        // list.
        databaseHelper.insertDetailTask(detail(2, 1, 1))
        databaseHelper.insertDetailTask(detail(3, 2, 0))
        assertEquals(listOf(1), databaseHelper.getNotSynchronizedDetailTaskList(1).map { it.taskId })
    }

    @Test
    fun theTwoDetailUpdatesWriteTheirOwnColumns() {
        // Arguments run pressed, started, running, userId, taskId, startTime, lastStartTime,
        // currentDuration, synchronized, startDuration.
        databaseHelper.insertDetailTask(DetailTask(0, 0, 0, 1, 7, 0, 0, 0, 1, 0))
        // This update writes only the three time columns. The null flags and the 999 start
        // duration do not reach the row, which keeps 0 for all of them.
        databaseHelper.updateDetailTaskCurrentTime(7, 1, DetailTask(null, null, null, 1, 7, 111, 222, 333, 0, 999))
        var row = databaseHelper.getDetailTask(7, 1)
        assertEquals(listOf(0, 0, 0), listOf(row.pressed, row.isTaskStarted, row.timeIsRunning))
        assertEquals(listOf(111L, 222L, 333L, 0L), listOf(row.startTime, row.lastStartTime, row.currentDuration, row.startDuration))

        // This update writes the flags, synchronized and startDuration (444), and keeps the times
        // 111, 222 and 333 despite the nulls.
        databaseHelper.updateDetailTaskFromRemote(7, 1, DetailTask(1, 1, 1, 1, 7, null, null, null, 1, 444))
        row = databaseHelper.getDetailTask(7, 1)
        assertEquals(listOf(1, 1, 1, 1), listOf(row.pressed, row.isTaskStarted, row.timeIsRunning, row.synchronized))
        assertEquals(listOf(111L, 222L, 333L, 444L), listOf(row.startTime, row.lastStartTime, row.currentDuration, row.startDuration))
    }

    @Test
    fun deletesTakeOnlyTheTaskAndUserPair() {
        // Each other pair shares either the task id or the user id with the deleted pair (1, 1).
        val pairs = listOf(1 to 1, 1 to 2, 2 to 1)
        for ((taskId, userId) in pairs) {
            databaseHelper.insertTask(task(taskId, userId))
            databaseHelper.insertDetailTask(detail(taskId, userId, 0))
            databaseHelper.insertHistorian(Historian(taskId, "start", 5, userId))
            databaseHelper.insertCompletedTask(CompletedTask(taskId, 6, "", "", "", userId))
        }
        databaseHelper.deleteLocalTask(1, 1)
        databaseHelper.deleteDetailTask(1, 1)
        databaseHelper.deleteHistorian(1, 1)
        databaseHelper.deleteCompletedTask(1, 1)

        // Every table keeps the rows of (2, 1) and (1, 2).
        assertEquals(listOf(2), databaseHelper.getTaskList(1).map { it.taskId })
        assertEquals(listOf(1), databaseHelper.getTaskList(2).map { it.taskId })
        assertEquals(listOf(2), databaseHelper.getDetailTaskList(1).map { it.taskId })
        assertEquals(listOf(1), databaseHelper.getDetailTaskList(2).map { it.taskId })
        assertEquals(0, databaseHelper.getHistorianList(1, 1).size)
        assertEquals(1, databaseHelper.getHistorianList(1, 2).size)
        assertEquals(listOf(2), databaseHelper.getCompletedTaskList(1).map { it.taskId })
        assertEquals(listOf(1), databaseHelper.getCompletedTaskList(2).map { it.taskId })
    }
}
