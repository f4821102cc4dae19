/*
 * Shows the user's task list. On each resume it loads the list from the server, and falls back to
 * tasks stored in the local database when the call fails or returns an error status. onResume runs
 * initData, registers the connectivity receiver, requests the list with the session id and posts a
 * five-minute reload; onPause removes the reload and unregisters the receiver. createArray fills
 * the date and hour lists in taskList order, and taskListListener passes them to the list adapter
 * and opens TaskActivity for a clicked task unless a different task is running. The options menu
 * hides logout and synchronize depending on started tasks and connectivity, and logout clears the
 * preferences and starts LoginActivity.
 */
package it.dallaro.startstop.controller

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import it.dallaro.startstop.R
import it.dallaro.startstop.database.DatabaseHelper
import it.dallaro.startstop.model.Task
import it.dallaro.startstop.retrofit.ApiInterface
import it.dallaro.startstop.retrofit.GetApiInterface
import it.dallaro.startstop.retrofit.responses.TaskListResponse
import it.dallaro.startstop.service.CommonService
import it.dallaro.startstop.service.ConnectivityReceiver
import it.dallaro.startstop.service.TaskListActivityService

import java.text.SimpleDateFormat
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * The activity is its own connectivity listener: while the receiver is registered, between
 * onResume and onPause, changes arrive through onNetworkConnectionChanged.
 */
class TaskListActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    private var apiInterface: ApiInterface? = null
    private var handlerTaskListActivity: Handler? = null
    private var receiver: ConnectivityReceiver? = null
    private var sessionId: String? = null
    private var token: String? = null

    /**
     * Parallel to taskList: index i holds the day and the start-end time of taskList[i], and
     * createArray replaces both lists.
     */
    private var dates = ArrayList<String>()
    private var hours = ArrayList<String>()

    /**
     * Only returnToLogin sets this to false, so onPause stops writing the goToTaskListActivity
     * preference once the user logs out.
     */
    private var goToTaskListActivity = true

    private val taskListService = TaskListActivityService()

    /**
     * Starts empty and is refilled by createArray from the local database; click positions index
     * into it.
     */
    private var taskList: List<Task> = emptyList()

    private var commonService = CommonService()

    /**
     * Stays -1 until initData reads it from commonService on resume.
     */
    private var userId: Int = -1

    private val loading_spinner by lazy { findViewById<ProgressBar>(R.id.loading_spinner) }
    private val task_list by lazy { findViewById<ListView>(R.id.task_list) }
    private val no_task by lazy { findViewById<ImageView>(R.id.no_task) }
    private val layoutTaskListActivity by lazy { findViewById<View>(R.id.layoutTaskListActivity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_list_activity)
        taskListService.setActionBar(this.supportActionBar)
    }

    /**
     * Runs on every onResume, so the preferences, database helper, receiver, Retrofit interface
     * and session id are read again each time the activity returns; dates and hours stay empty
     * until createArray fills them.
     */
    private fun initData() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        editor = preferences.edit()
        databaseHelper = DatabaseHelper(this)
        userId = commonService.getUserId()
        // removeHandler nulls the handler in onPause, so a fresh one is created here when the
        // activity comes back.
        if (handlerTaskListActivity == null) handlerTaskListActivity = Handler()
        receiver = ConnectivityReceiver()
        sessionId = preferences.getString("sessionId", null)
        apiInterface = GetApiInterface().buildRetrofit()
        token = preferences.getString("token", null)
        dates.clear()
        hours.clear()
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    override fun onResume() {
        super.onResume()
        initData()

        // The listener is set before the receiver is registered. onPause unregisters the receiver
        // again.
        ConnectivityReceiver.connectivityReceiverListener = this
        registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        taskListService.setLoadingSpinnerVisible(loading_spinner, window, task_list)

        val responseCallTaskList = apiInterface?.taskListGet(sessionId)

        responseCallTaskList?.enqueue(object : Callback<List<TaskListResponse>> {
            override fun onResponse(
                call: Call<List<TaskListResponse>>,
                response: Response<List<TaskListResponse>>
            ) {
                with(taskListService) {
                    setLoadingSpinnerInvisible(loading_spinner, window, task_list)
                    // An error status, such as an expired session, falls back as a failure does.
                    if (response.isSuccessful) {
                        // body()!! relies on a successful response carrying a list. createArray
                        // and the adapter read tasks from databaseHelper, so they run only after
                        // checkTaskFromRemote has been given the remote list.
                        checkTaskFromRemote(response.body()!!, userId)
                        createArray()
                        taskListListener()
                    } else onFailure(call, HttpException(response))
                }
            }

            override fun onFailure(call: Call<List<TaskListResponse>>, t: Throwable) {
                // This runs both for network failures and for error statuses passed on from
                // onResponse. When tasks are stored in SQLite the cached list is shown; otherwise
                // the only way out is back to login.
                if (databaseHelper.areTaskOnSQLite()) {
                    taskListService.setLoadingSpinnerInvisible(loading_spinner, window, task_list)
                    // Restore the running task from the first started and pressed task saved locally
                    for (detailTask in databaseHelper.getDetailTaskList(userId)) {
                        if (detailTask.isTaskStarted == 1 && detailTask.pressed == 1) {
                            commonService.setRunningTaskID(detailTask.taskId!!)
                            break
                        }
                    }
                    // createArray has not run yet in this path, so taskList still holds the list
                    // from an earlier call; the menu is rebuilt so that logout and synchronize
                    // follow the started tasks.
                    if (taskList.isNotEmpty()) invalidateOptionsMenu()
                    createArray()
                    taskListListener()
                } else {
                    createReturnToLoginDialog()
                }
            }
        })

        // Reload the activity every five minutes
        handlerTaskListActivity!!.postDelayed(object : Runnable {
            override fun run() {
                // Restarts with this activity's own intent. The runnable posts itself again, so
                // the reload repeats every 300000 ms until removeHandler clears the handler.
                startActivity(intent)
                overridePendingTransition(0, 0)
                handlerTaskListActivity!!.postDelayed(this, 300000)
            }
        }, 300000)
    }

    override fun onBackPressed() {
        // Yes sends the whole task to the background with moveTaskToBack instead of finishing this
        // activity; No only closes the dialog.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.dialog_title))
            .setMessage(getString(R.string.dialog_text))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.dialog_yes),
                DialogInterface.OnClickListener { _, _ ->
                    moveTaskToBack(true)
                })
            .setNegativeButton(getString(R.string.dialog_no), null).create()
        dialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.three_dots_menu, menu)

        // This runs again after each invalidateOptionsMenu call, such as on a connectivity change
        // or the offline fallback.
        val isTaskStartedList = databaseHelper.getIsTaskStartedListOnDetailTask(userId)

        // With started tasks and a connection only logout is hidden; started and offline hides
        // logout and synchronize; offline with nothing started hides only synchronize; online with
        // nothing started keeps the inflated menu.
        if (taskListService.areTaskStarted(isTaskStartedList, taskList) && commonService.isDeviceConnected(this)) {
            menu?.findItem(R.id.logout)?.isVisible = false
        }
        else if (taskListService.areTaskStarted(isTaskStartedList, taskList) && !commonService.isDeviceConnected(this)) {
            menu?.findItem(R.id.logout)?.isVisible = false
            menu?.findItem(R.id.synchronize)?.isVisible = false
        }
        else if (!taskListService.areTaskStarted(isTaskStartedList, taskList) && !commonService.isDeviceConnected(this)) {
            menu?.findItem(R.id.synchronize)?.isVisible = false
        }
        // The offline item is shown on every offline pass, whatever the state of the tasks.
        if (!commonService.isDeviceConnected(this)) menu?.findItem(R.id.offline)?.isVisible = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.logout -> {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_title))
                    .setMessage(getString(R.string.dialog_text_logout))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_yes),
                        DialogInterface.OnClickListener { _, _ ->
                            returnToLogin()
                        })
                    .setNegativeButton(getString(R.string.dialog_no), null).show()
            }
            R.id.synchronize -> {
                // Synchronize restarts with the current intent and no animation, so the load in
                // onResume runs again.
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }
        return true
    }

    /**
     * The flag is skipped after logout, because returnToLogin has cleared the preferences and set
     * goToTaskListActivity to false.
     */
    override fun onPause() {
        super.onPause()
        // onResume registers the receiver and posts the reload again.
        removeHandler()
        // initData creates receiver on every resume, so it is set when this runs.
        unregisterReceiver(receiver!!)
        if (goToTaskListActivity) {
            editor.putBoolean("goToTaskListActivity", true)
            editor.commit()
        }
    }

    /**
     * Seconds are multiplied by 1000 for Date and formatted in the device time zone. On a UTC
     * device, dateStart 3600 and dateFinish 7200 give "01:00-02:00" and "01/01/1970". A null
     * dateFinish formats as epoch 0, but the date line needs a non-null dateStart because !!
     * throws.
     */
    private fun createArray() {
        taskList = databaseHelper.getTaskList(userId)

        dates = ArrayList()
        hours = ArrayList()

        val df = SimpleDateFormat("HH:mm")

        for (i in taskList) {
            val startHour = df.format(
                Date(
                    (i.dateStart ?: 0)
                            * 1000
                )
            )
            val endHour = df.format(
                Date(
                    (i.dateFinish ?: 0)
                            * 1000
                )
            )
            dates.add(SimpleDateFormat("dd/MM/yyyy").format(Date(i.dateStart!! * 1000)))
            hours.add("$startHour-$endHour")
        }
    }

    private fun showNetworkMessage(isConnected: Boolean) {
        // The menu is rebuilt on every change so that the logout, synchronize and offline items
        // follow connectivity.
        invalidateOptionsMenu()
        if (isConnected) {
            // On reconnection, syncCall and completeCall run for this user.
            commonService.syncCall("", userId, -1)
            commonService.completeCall(userId)
        }
    }

    /**
     * The adapter gets a fresh list from databaseHelper rather than taskList, so clicks assume
     * that list, taskList and the pressed and started lists share one order.
     */
    private fun taskListListener() {
        var taskListAdapter = task_list?.let {
            Adapter(
                this,
                databaseHelper.getTaskList(userId),
                this.dates,
                this.hours,
                no_task,
                databaseHelper.getPressedListOnDetailTask(userId),
                databaseHelper.getIsTaskStartedListOnDetailTask(userId)
            )
        }
        task_list?.adapter = taskListAdapter

        task_list?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->

                if (databaseHelper.getIsTaskStartedListOnDetailTask(userId)[position] == 0) {
                    taskListService.setLoadingSpinnerVisible(loading_spinner, window, task_list)
                }

                val savedRunningTaskID = commonService.getRunningTaskID()
                // With running task 7, clicking task 3 only shows the toast. Clicking 7, or any
                // task while the saved ID is -1, opens it.
                if (taskList[position].taskId != savedRunningTaskID && savedRunningTaskID != -1) {
                    Toast.makeText(this, getString(R.string.activity_started), Toast.LENGTH_SHORT)
                        .show()
                    taskListService.setLoadingSpinnerInvisible(loading_spinner, window, task_list)
                } else {
                    val intentToTask = Intent(this, TaskActivity::class.java)
                    intentToTask.putExtra("taskId", taskList[position].taskId)
                    // Stops the five-minute reload so it cannot restart this activity while
                    // TaskActivity is open.
                    removeHandler()
                    startActivity(intentToTask)
                }
            }
    }

    private fun removeHandler() {
        // Passing null removes every posted runnable, including the reload that posts itself
        // again.
        if (handlerTaskListActivity != null) handlerTaskListActivity!!.removeCallbacksAndMessages(
            null
        )
        handlerTaskListActivity = null
    }

    private fun createReturnToLoginDialog() {
        // The dialog cannot be cancelled and has only a positive button, so going back to login is
        // the only choice.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.title_failure_response_dialog))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.login_return),
                DialogInterface.OnClickListener { _, _ ->
                    returnToLogin()
                }).create()
        dialog.show()
    }

    private fun returnToLogin() {
        // Dims the layout to 40% opacity and blocks touches while login starts.
        layoutTaskListActivity.alpha = 0.4f
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // Set before the preferences are cleared, so the onPause that follows does not write
        // goToTaskListActivity back.
        goToTaskListActivity = false
        editor.clear()
        editor.commit()
        val intentToLogin = Intent(this, LoginActivity::class.java)
        // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and the
        // activities above it are finished.
        intentToLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        removeHandler()
        startActivity(intentToLogin)
    }
}
