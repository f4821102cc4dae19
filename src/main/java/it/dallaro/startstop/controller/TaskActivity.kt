/*
 * Shows one task's details with a stopwatch for the time spent on it, keeps the timing state in
 * the local database and reports start, pause and restart through CommonService.syncCall. Each
 * onResume reloads state from preferences and the database through initData, fills the views,
 * wires the listeners, then restores the chronometer and buttons from that state. Timing is kept
 * as epoch milliseconds (startTime, lastStartTime) plus currentDuration, the time from earlier
 * runs; a pause adds the finished run into currentDuration. saveDetailTask writes the state back
 * on onStop, the back button and the stop button.
 */
package it.dallaro.startstop.controller

import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import it.dallaro.startstop.R
import it.dallaro.startstop.database.DatabaseHelper
import it.dallaro.startstop.model.DetailTask
import it.dallaro.startstop.model.Task
import it.dallaro.startstop.retrofit.ApiInterface
import it.dallaro.startstop.retrofit.GetApiInterface
import it.dallaro.startstop.service.CommonService
import it.dallaro.startstop.service.ConnectivityReceiver
import it.dallaro.startstop.service.TaskActivityService

import java.time.ZoneOffset
import java.time.ZonedDateTime

class TaskActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    private var idTask = -1
    private var userId = -1
    /**
     * 1 while the timer runs and the play button shows pause, 0 while paused; -1 only until
     * initData replaces it, possibly with null.
     */
    private var pressed: Int? = -1
    /**
     * startChronometer starts the clock only when this is 0, and sets it to 1.
     */
    private var timeIsRunning: Int? = -1
    /**
     * Becomes 1 on the first press of tempPlayButton; setChronometerAndButtons picks its layout
     * from it.
     */
    private var isTaskStarted: Int? = -1
    private var startTime: Long? = null
    private var lastStartTime: Long? = null
    /**
     * Milliseconds; the chronometer shows this before the task is first started.
     */
    private var remoteStartDuration: Long = 0
    /**
     * Milliseconds from finished runs, not counting the run in progress.
     */
    private var currentDuration: Long? = null
    private var detailTask: DetailTask? = null
    private var commonService = CommonService()
    private val taskActivityService = TaskActivityService()
    private var sessionId: String? = null
    private var token: String? = null
    private var apiInterface: ApiInterface? = null
    private var receiver: ConnectivityReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_activity)
    }

    override fun onResume() {
        super.onResume()
        // Must run first, since idTask, userId and databaseHelper used below are set there.
        initData()
        taskActivityService.setScreenTouchable(window, findViewById(R.id.layoutTaskActivity))
        registerReceiver(
            receiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
        val task = databaseHelper.getTask(idTask, userId)
        taskActivityService.setFields(
            task,
            findViewById(R.id.title),
            findViewById(R.id.subtitle),
            findViewById(R.id.date),
            findViewById(R.id.hour),
            findViewById(R.id.client_name),
            findViewById(R.id.client_fatt_name),
            findViewById(R.id.rif_client_name),
            findViewById(R.id.telephone),
            findViewById(R.id.operator_name),
            findViewById(R.id.order_name),
            findViewById(R.id.product),
            findViewById(R.id.note_name),
            findViewById(R.id.nota),
            findViewById(R.id.info)
        )
        initListener(task)
        setChronometerAndButtons()
    }

    private fun initData() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        editor = preferences.edit()
        databaseHelper = DatabaseHelper(this)
        apiInterface = GetApiInterface().buildRetrofit()
        sessionId = preferences.getString("sessionId", null)
        token = preferences.getString("token", null)
        receiver = ConnectivityReceiver()
        userId = commonService.getUserId()
        val extras = intent.extras
        // When extras exist but lack "taskId", Bundle.getInt returns 0; -1 appears only when there
        // are no extras.
        idTask = extras?.getInt("taskId") ?: -1
        detailTask = databaseHelper.getDetailTask(idTask, userId)
        pressed = detailTask?.pressed
        timeIsRunning = detailTask?.timeIsRunning
        isTaskStarted = detailTask?.isTaskStarted
        startTime = detailTask?.startTime
        lastStartTime = detailTask?.lastStartTime
        // With no detail row every state field becomes null, and currentDuration becomes 0 below
        // because 0 >= 0.
        remoteStartDuration = detailTask?.startDuration ?: 0
        // Resume from the larger of the remote start duration and the locally saved duration
        currentDuration = if (remoteStartDuration >= detailTask?.currentDuration ?: 0) {
            remoteStartDuration
        } else {
            detailTask?.currentDuration
        }
    }

    private fun initListener(task: Task) {
        ConnectivityReceiver.connectivityReceiverListener = this
        findViewById<Button>(R.id.tempPlayButton).setOnClickListener {
            findViewById<Button>(R.id.tempPlayButton).visibility = Button.INVISIBLE
            findViewById<Button>(R.id.playButton).visibility = Button.VISIBLE
            findViewById<Button>(R.id.playButton).text = getString(R.string.pause)
            findViewById<Button>(R.id.stopButton).visibility = Button.VISIBLE
            findViewById<Button>(R.id.stopButton).visibility = Button.VISIBLE
            pressed = 1
            isTaskStarted = 1
            databaseHelper.updateSynchronizeDetailTask(idTask, userId, 0)
            commonService.syncCall("start", userId, idTask)
            // Both start times come from the same instant, in whole seconds times 1000, so they
            // lose sub-second precision.
            val utcTime= ZonedDateTime.now(ZoneOffset.UTC)
            startTime = utcTime.toEpochSecond()*1000
            lastStartTime = utcTime.toEpochSecond()*1000
            // A first start discards any local duration and counts on from the remote one.
            currentDuration = remoteStartDuration
            startChronometer(findViewById(R.id.chronometer))
        }
        findViewById<Button>(R.id.playButton).setOnClickListener {
            val utcTime= ZonedDateTime.now(ZoneOffset.UTC)
            // 0 means paused, so this branch resumes; any other value, null included, pauses.
            if (pressed == 0) {
                findViewById<Button>(R.id.playButton).text = getString(R.string.pause)
                findViewById<Button>(R.id.stopButton).visibility = Button.VISIBLE
                pressed = 1
                startChronometer(findViewById(R.id.chronometer))
                databaseHelper.updateSynchronizeDetailTask(idTask, userId, 0)
                commonService.syncCall("restart", userId, idTask)
                // Reset so the next pause measures only this run.
                lastStartTime = utcTime.toEpochSecond()*1000
            } else {
                findViewById<Button>(R.id.playButton).text = getString(R.string.restart)
                pressed = 0
                pauseChronometer(findViewById(R.id.chronometer))
                databaseHelper.updateSynchronizeDetailTask(idTask, userId, 0)
                commonService.syncCall("pause", userId, idTask)
                // Example: lastStartTime 1,000,000, pause at 1,090,000, currentDuration 30,000,
                // giving 90,000 + 30,000 = 120,000 ms.
                currentDuration = (utcTime.toEpochSecond()*1000 - (lastStartTime ?: 0)) + (currentDuration
                    ?: 0)
            }
        }
        findViewById<Button>(R.id.stopButton).setOnClickListener {
            // The layout becomes touchable again in onResume, when the user comes back to this
            // activity.
            taskActivityService.setScreenUntouchable(
                window,
                findViewById(R.id.layoutTaskActivity)
            )
            val intentToStop = Intent(this, StopActivity::class.java)
            intentToStop.putExtra("taskId", idTask)
            // Saved before StopActivity starts, so it finds the current state in the database.
            saveDetailTask()
            startActivity(intentToStop)
        }
        findViewById<ImageButton>(R.id.info).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(task.addInfoRecap)
                .setCancelable(true)
                .show()
        }
    }

    override fun onBackPressed() {
        saveDetailTask()
        startActivity(Intent(this, TaskListActivity::class.java))
    }

    private fun saveDetailTask() {
        // The first write carries the flags with null times, the second the times with null flags,
        // each through a separate update method.
        databaseHelper.updateDetailTaskFromRemote(
            idTask,
            userId,
            DetailTask(pressed, isTaskStarted, timeIsRunning, userId, idTask, null, null, null, 0, remoteStartDuration)
        )
        databaseHelper.updateDetailTaskCurrentTime(
            idTask,
            userId,
            DetailTask(
                null,
                null,
                null,
                userId,
                idTask,
                startTime,
                lastStartTime,
                currentDuration,
                0,
                remoteStartDuration
            )
        )
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver!!)
    }

    override fun onStop() {
        super.onStop()
        // The back and stop buttons save as well, so leaving that way saves twice.
        saveDetailTask()
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Only a regained connection triggers any work.
        showNetworkMessageTaskActivity(isConnected)
    }

    private fun startChronometer(chronometer: Chronometer) {
        // A null or already running state skips the start, so a second start cannot reset the
        // base.
        if (timeIsRunning!= null && timeIsRunning == 0) {
            commonService.setRunningTaskID(idTask)
            // The base is set in the past by the accumulated time, so the display goes on from it;
            // currentDuration 90,000 shows 01:30.
            chronometer.base = SystemClock.elapsedRealtime() - (currentDuration?: 0)
            chronometer.start()
            timeIsRunning = 1
        }
    }

    private fun pauseChronometer(chronometer: Chronometer) {
        chronometer.stop()
        timeIsRunning = 0
        commonService.removeRunningTaskID()
    }

    private fun showNetworkMessageTaskActivity(isConnected: Boolean) {
        if (isConnected) {
            // On reconnect, syncCall runs with an empty action and task -1, then completeCall.
            commonService.syncCall("", userId, -1)
            commonService.completeCall(userId)
        }
    }

    private fun setChronometerAndButtons() {
        // Not started: the display holds the remote duration and the clock does not run.
        if (isTaskStarted == null || isTaskStarted != 1) {
            findViewById<Chronometer>(R.id.chronometer)
                .base = SystemClock.elapsedRealtime() - remoteStartDuration
        } else {
            findViewById<Button>(R.id.tempPlayButton).visibility =
                Button.INVISIBLE
            findViewById<Button>(R.id.playButton).visibility = Button.VISIBLE
            findViewById<Button>(R.id.stopButton).visibility = Button.VISIBLE
            // Started but paused: the display shows the accumulated time and the clock stays
            // stopped.
            if (pressed == null || pressed != 1) {
                findViewById<Button>(R.id.playButton)
                    .text = getString(R.string.restart)
                findViewById<Chronometer>(R.id.chronometer).base =
                    SystemClock.elapsedRealtime() - (currentDuration ?: 0)
                commonService.removeRunningTaskID()
            } else {
                findViewById<Button>(R.id.playButton)
                    .text = getString(R.string.pause)
                // Example: lastStartTime 60,000 ms ago and currentDuration 30,000 set the base
                // 90,000 ms back, so the clock shows 01:30 and keeps running. lastStartTime must
                // be non-null when pressed is 1.
                val utcTime= ZonedDateTime.now(ZoneOffset.UTC)
                // Include the time elapsed since the last start while the activity was away
                findViewById<Chronometer>(R.id.chronometer).base =
                    SystemClock.elapsedRealtime() - ((utcTime.toEpochSecond()*1000 - lastStartTime!!) + (currentDuration ?: 0))
                findViewById<Chronometer>(R.id.chronometer).start()
                commonService.setRunningTaskID(idTask)
            }
        }
    }
}
