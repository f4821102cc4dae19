/*
 * Checks connectivity and pushes locally stored task events to the server through Retrofit,
 * clearing local rows once the server confirms. State is shared through the global preferences,
 * editor and databaseHelper: preferences hold sessionId, token, the user JSON and the running task
 * ID, and the database holds detail tasks, historian events and completed tasks. syncCall flags a
 * detail task as synchronised before sending and resets the flag on any failed reply. completeCall
 * sends the remaining history first and posts the completion only when that sync reports success.
 * Replies arrive asynchronously through enqueue callbacks.
 */
package it.dallaro.startstop.service

import android.content.Context
import android.net.ConnectivityManager

import com.google.gson.Gson

import it.dallaro.startstop.controller.databaseHelper
import it.dallaro.startstop.controller.editor
import it.dallaro.startstop.controller.preferences
import it.dallaro.startstop.model.Data
import it.dallaro.startstop.model.Historian
import it.dallaro.startstop.model.JsonArray
import it.dallaro.startstop.model.ListModel
import it.dallaro.startstop.model.Params
import it.dallaro.startstop.model.User
import it.dallaro.startstop.retrofit.GetApiInterface
import it.dallaro.startstop.retrofit.responses.CompleteResponse
import it.dallaro.startstop.retrofit.responses.SyncResponse

import java.net.InetAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommonService {

    /**
     * Counts the device as on a network whenever an active network is reported, whatever its
     * connection state.
     */
    private fun isNetworkConnected(cm: ConnectivityManager): Boolean {
        return cm.activeNetworkInfo != null
    }

    /**
     * getByName does a blocking DNS lookup; any exception it throws, including Android's refusal
     * of network calls on the main thread, yields false.
     */
    private fun isInternetAvailable(): Boolean {
        try {
            val address = InetAddress.getByName("google.com")
            // An InetAddress never equals a String, so a lookup that succeeds always returns true.
            return !address.equals("")
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * The DNS lookup runs first and the ConnectivityManager is consulted only when it fails, so
     * the device counts as connected if either check passes.
     */
    fun isDeviceConnected(context: Context): Boolean {
        if (!isInternetAvailable()) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if(!isNetworkConnected(cm)) {
                return false
            }
        }
        return true
    }

    /**
     * For each unsynchronised detail task of userId, optionally records a new event for taskId,
     * then posts that task's stored history as one request; an empty type or a different task ID
     * skips the event insert.
     */
    fun syncCall(type: String, userId: Int, taskId: Int) {
        val apiInterface = GetApiInterface().buildRetrofit()
        // Both values are read once for the whole loop; a missing key yields null, which is passed
        // on as is.
        val sessionId = preferences.getString("sessionId", null)
        val token = preferences.getString("token", null)


        val detailTaskList = databaseHelper.getNotSynchronizedDetailTaskList(userId)
        for(detailTask in detailTaskList) {
            val task = databaseHelper.getTask(detailTask.taskId, detailTask.userId)
            // The flag is set to 1 before the request; every failure branch in the callback below
            // resets it to 0, while success leaves it at 1.
            databaseHelper.updateSynchronizeDetailTask(task.taskId, task.idUser, 1)

            // Only the task named by taskId gets the new event, stamped in epoch seconds taken
            // from the current UTC time.
            if(type != "" && taskId == task.taskId) {
                val historian = Historian()
                val date: ZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC)
                historian.setTaskId(task.taskId)
                historian.setTimeStamp(date.toEpochSecond())
                historian.setType(type)
                historian.setUserId(task.idUser)

                databaseHelper.insertHistorian(historian)
            }

            val listArray = arrayListOf<ListModel>()
            var historianArray = databaseHelper.getHistorianList(task.taskId, task.idUser)

            // A task with no stored events sends no request, and its flag keeps the 1 set above.
            if(historianArray.isEmpty()) continue
            else {
                for(historian in historianArray) {
                    val list = ListModel()
                    list.setTimeStamp(historian.getTimeStamp())
                    // A null event type throws here and stops the whole loop.
                    list.setType(historian.getType()!!)
                    listArray.add(list)
                }
            }
            // Payload shape is JsonArray(Params(token, data = [Data(taskId, list)])), with one
            // Data entry per request.
            var data = Data()
            val dataArray = arrayListOf<Data>()
            data.setTaskId(task.taskId)
            data.setList(listArray)

            dataArray.add(data)
            var params = Params()
            params.setData(dataArray)
            params.setToken(token)
            val jsonArray = JsonArray(params)

            // enqueue returns at once, so the loop moves to the next task while earlier requests
            // are in flight; each callback keeps its own task.
            val responseCall = apiInterface?.syncPost(sessionId, jsonArray)
            responseCall?.enqueue(object : Callback<SyncResponse> {
                override fun onResponse(
                    call: Call<SyncResponse>,
                    response: Response<SyncResponse>
                ) {
                    val resp = response.body()
                    if(resp != null) {
                        if(resp.result != null) {
                            // Only an explicit true deletes the sent events; a false status,
                            // missing result or missing body all reset the flag to 0 so the task
                            // counts as unsynchronised again.
                            if(resp.result.status == true) {
                                databaseHelper.deleteHistorian(task.taskId, task.idUser)
                            } else {
                                // status was false, so there was an error
                                databaseHelper.updateSynchronizeDetailTask(task.taskId, task.idUser, 0)
                            }
                        } else
                            databaseHelper.updateSynchronizeDetailTask(task.taskId, task.idUser, 0)
                    } else
                        databaseHelper.updateSynchronizeDetailTask(task.taskId, task.idUser, 0)
                }

                // A network or parsing failure also resets the flag and keeps the events for the
                // next attempt.
                override fun onFailure(call: Call<SyncResponse>, t: Throwable) {
                    databaseHelper.updateSynchronizeDetailTask(task.taskId, task.idUser, 0)
                }
            })
        }
    }

    /**
     * For each completed task of userId, first syncs its stored events, and only when that sync
     * reports true posts the completion with signature, note, timestamp and new customer; a
     * confirmed completion deletes every local row for the task.
     */
    fun completeCall(userId: Int) {
        val sessionId = preferences.getString("sessionId", null)

        val completeTaskList = databaseHelper.getCompletedTaskList(userId)
        for(completeTask in completeTaskList) {
            // Unlike syncCall, the interface and token are fetched anew on each iteration.
            val apiInterface = GetApiInterface().buildRetrofit()
            val token = preferences.getString("token", null)

            val listArray = arrayListOf<ListModel>()
            var historianArray = databaseHelper.getHistorianList(completeTask.taskId, completeTask.userId)

            // An empty history is still sent, as a Data entry with an empty list, where syncCall
            // would skip the task.
            for(historian in historianArray) {
                val list = ListModel()
                list.setTimeStamp(historian.getTimeStamp())
                list.setType(historian.getType()!!)
                listArray.add(list)
            }
            var data = Data()
            val dataArray = arrayListOf<Data>()
            // taskId is nullable here and the !! throws if it is null.
            data.setTaskId(completeTask.taskId!!)
            data.setList(listArray)

            dataArray.add(data)
            var params = Params()
            params.setData(dataArray)
            params.setToken(token)
            val jsonArray = JsonArray(params)

            val responseCall = apiInterface?.syncPost(sessionId, jsonArray)
            responseCall?.enqueue(object : Callback<SyncResponse> {
                override fun onResponse(
                    call: Call<SyncResponse>,
                    response: Response<SyncResponse>
                ) {
                    val resp = response.body()
                    // Any reply other than a body whose result status is true ends the chain:
                    // nothing is deleted and the completed task's rows stay in the database.
                    if(resp != null && resp.result != null && resp.result.status == true) {
                        val responseCallComplete = apiInterface.completePost(
                            sessionId, token, completeTask.base64Signature,
                            completeTask.note, completeTask.taskId, completeTask.timeStamp, completeTask.newCustomer)
                        responseCallComplete.enqueue(object : Callback<CompleteResponse> {
                            override fun onResponse(
                                call: Call<CompleteResponse>,
                                response: Response<CompleteResponse>
                            ) {
                                val resp = response.body()
                                // The four deletes run only on status true and clear the task, its
                                // events, its detail row and its completed entry for that user.
                                if(resp != null && resp.status == true) {
                                    databaseHelper.deleteLocalTask(completeTask.taskId, completeTask.userId)
                                    databaseHelper.deleteHistorian(completeTask.taskId, completeTask.userId)
                                    databaseHelper.deleteDetailTask(completeTask.taskId, completeTask.userId)
                                    databaseHelper.deleteCompletedTask(completeTask.taskId, completeTask.userId)
                                }
                            }

                            override fun onFailure(call: Call<CompleteResponse>, t: Throwable) {
                            }
                        })
                    }
                }

                // Failures of either request are dropped, leaving every local row as it was.
                override fun onFailure(call: Call<SyncResponse>, t: Throwable) {
                }
            })
        }
    }

    /**
     * Stores the running task under taskInProgressID; commit writes the preference synchronously.
     */
    fun setRunningTaskID(taskID: Int) {
        editor.putInt("taskInProgressID", taskID)
        editor.commit()
    }

    fun removeRunningTaskID() {
        editor.remove("taskInProgressID")
        editor.commit()
    }

    /**
     * Returns -1 when no task is running, as after removeRunningTaskID or before any
     * setRunningTaskID.
     */
    fun getRunningTaskID(): Int {
        return preferences.getInt("taskInProgressID", -1)
    }

    /**
     * Gson returns null for the empty default string, so a missing user yields -1.
     */
    fun getUserId(): Int {
        val userJson = preferences.getString("user", "")
        val user = Gson().fromJson<User>(userJson, User::class.java)
        return user?.id ?: -1
    }
}
