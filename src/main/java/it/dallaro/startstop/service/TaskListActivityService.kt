/*
 * Supports a task-list screen: it styles the action bar, shows a loading state that blocks
 * touches, checks for started tasks and syncs remote tasks into the local database for one user.
 * checkTaskFromRemote works in two passes. First it reconciles the task rows with the remote list
 * by updating, deleting and inserting them. Then it reads the stored tasks again and rewrites each
 * task's detail row from its state. The two spinner methods form a pair, since only the second
 * clears the touch block and restores the list's opacity.
 */
package it.dallaro.startstop.service

import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import it.dallaro.startstop.R
import it.dallaro.startstop.controller.databaseHelper
import it.dallaro.startstop.model.DetailTask
import it.dallaro.startstop.model.Task
import it.dallaro.startstop.retrofit.responses.TaskListResponse

class TaskListActivityService {

    fun setActionBar(actionBar: ActionBar?) {
        actionBar!!.setDisplayShowTitleEnabled(false)
        actionBar.elevation = 10F
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setIcon(R.mipmap.logo_action_bar)
    }

    fun setLoadingSpinnerVisible(
        loadingSpinner: ProgressBar,
        window: Window,
        taskListView: ListView
    ) {
        loadingSpinner.visibility = View.VISIBLE
        // Passing FLAG_NOT_TOUCHABLE as both flag and mask makes the whole window ignore touches
        // until setLoadingSpinnerInvisible clears it, while the list is dimmed to 0.4 alpha.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        taskListView.alpha = 0.4f
    }

    fun setLoadingSpinnerInvisible(
        loadingSpinner: ProgressBar,
        window: Window,
        taskListView: ListView
    ) {
        loadingSpinner.visibility = View.INVISIBLE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        taskListView.alpha = 1f
    }


    /**
     * Returns true if any of the first taskList.size entries of isTaskStartedArray equals 1,
     * matched by position. A null array or an empty taskList gives false. Example: [0, 1, 0] with
     * three tasks gives true.
     */
    fun areTaskStarted(isTaskStartedArray: List<Int>?, taskList: List<Task>): Boolean {

        var isTaskStartedFound = false
        if (taskList.isNotEmpty()) {
            var j = 0
            do {
                // The loop does not stop at the first match, so every position up to taskList.size
                // is read.
                if (isTaskStartedArray != null && isTaskStartedArray[j] == 1) {
                    isTaskStartedFound = true
                }
                j++
            } while (j < taskList.size)
        }

        return isTaskStartedFound
    }

    /**
     * Stores a new task under the given userId, plus a detail row keyed by the same taskId and
     * userId whose other fields all start at zero.
     */
    private fun insertTaskAndDetailTask(remoteTask: TaskListResponse, userId: Int) {
        databaseHelper.insertTask(
            Task(
                remoteTask.taskId, remoteTask.event, remoteTask.title,
                remoteTask.start, remoteTask.end, remoteTask.pavilion, remoteTask.aisle,
                remoteTask.customer, remoteTask.customerInvoice, remoteTask.getCustomerRef(), remoteTask.getCustomerTel(),
                remoteTask.operator, remoteTask.order, remoteTask.place, remoteTask.product, remoteTask.operativeNote,
                userId, 0, remoteTask.getState(), remoteTask.duration, remoteTask.addInfoRecap, remoteTask.lastTimestamp
            )
        )
        databaseHelper.insertDetailTask(
            DetailTask(
                0, 0, 0, userId, remoteTask.taskId, 0, 0, 0, 0, 0
            )
        )
    }


    /**
     * The TaskListResponse objects passed in can be changed here, since setState may rewrite their
     * state before they are stored.
     */
    fun checkTaskFromRemote(response: List<TaskListResponse>, userId: Int) {

        val localTaskList = databaseHelper.getTaskList(userId)

        if (localTaskList.isNotEmpty()) {

            // The id lists are built once, so the membership checks in both loops below compare
            // plain ids instead of whole objects.
            val taskIdListFromRemote = ArrayList<Int?>()
            for (i in response) {
                taskIdListFromRemote.add(i.taskId)
            }

            val taskIdListFromLocal = ArrayList<Int?>()
            for (i in localTaskList) {
                taskIdListFromLocal.add(i.taskId)
            }

            for (localTask in localTaskList) {
                if (taskIdListFromRemote.contains(localTask.taskId)) {

                    // indexOf returns the first position, so if the remote list repeats an id,
                    // only its first entry updates the local task.
                    val taskFromRemote = response[taskIdListFromRemote.indexOf(localTask.taskId)]
                    if (taskFromRemote.start > taskFromRemote.lastTimestamp && taskFromRemote.getState() == "progress")
                        taskFromRemote.setState("new")

                    val task = Task(
                        taskFromRemote.taskId, taskFromRemote.event, taskFromRemote.title,
                        taskFromRemote.start, taskFromRemote.end, taskFromRemote.pavilion, taskFromRemote.aisle,
                        taskFromRemote.customer, taskFromRemote.customerInvoice, taskFromRemote.getCustomerRef(), taskFromRemote.getCustomerTel(),
                        taskFromRemote.operator, taskFromRemote.order, taskFromRemote.place, taskFromRemote.product,
                        taskFromRemote.operativeNote, userId, 0, taskFromRemote.getState(),
                        taskFromRemote.duration, taskFromRemote.addInfoRecap, taskFromRemote.lastTimestamp
                    )

                    databaseHelper.updateTask(
                        localTask.taskId,
                        userId,
                        task
                    )

                } else {
                    // A local task missing from the remote list is removed, along with its detail,
                    // completed and historian rows for this user.
                    databaseHelper.deleteLocalTask(localTask.taskId, userId)
                    databaseHelper.deleteDetailTask(localTask.taskId, userId)
                    databaseHelper.deleteCompletedTask(localTask.taskId, userId)
                    databaseHelper.deleteHistorian(localTask.taskId, userId)
                }
            }

            for (remoteTask in response) {
                if (!taskIdListFromLocal.contains(remoteTask.taskId)) {
                    // As on an empty store, a "progress" task whose start is later than
                    // lastTimestamp is stored as "new".
                    if (remoteTask.start > remoteTask.lastTimestamp && remoteTask.getState() == "progress") {
                        remoteTask.setState("new")
                    }
                    insertTaskAndDetailTask(remoteTask, userId)
                }
            }

        } else {
            // With nothing stored locally, every remote task is inserted without comparison.
            for (task in response) {
                if (task.start > task.lastTimestamp && task.getState() == "progress")
                    task.setState("new")
                insertTaskAndDetailTask(task, userId)
            }
        }

        // Reading again after the sync means the detail rows are built from the stored states,
        // including any "progress" rewritten as "new".
        val localTaskList2 = databaseHelper.getTaskList(userId)

        for (i in localTaskList2) {
            if (i.state == "progress") {
                var duration: Long = 0
                // The stored duration is multiplied by 1000 only when dateStart is not after
                // lastTimestamp, and otherwise zero is written. Example: duration 90 with
                // dateStart at or before lastTimestamp gives 90000.
                if (i.dateStart!! <= i.lastTimestamp!!) {
                    duration = i.duration * 1000
                }
                databaseHelper.updateDetailTaskFromRemote(
                    i.taskId,
                    userId,
                    DetailTask(1, 1, 1, userId, i.taskId, null, null, null, 1, duration)
                )
                // Called for each task in "progress", in the order of the stored list.
                CommonService().setRunningTaskID(i.taskId)
            } else if (i.state == "pending") {
                databaseHelper.updateDetailTaskFromRemote(
                    i.taskId,
                    userId,
                    DetailTask(0, 1, 0, userId, i.taskId, null, null, null, 1, i.duration * 1000)
                )
            } else {
                var duration: Long = 0
                if (i.dateStart!! <= i.lastTimestamp!!) {
                    duration = i.duration * 1000
                }
                databaseHelper.updateDetailTaskFromRemote(
                    i.taskId,
                    userId,
                    DetailTask(0, 0, 0, userId, i.taskId, null, null, null, 1, duration)
                )
            }
        }
    }
}
