/*
 * Finishes a task. It loads the user, the task and its detail for the task id passed in the
 * intent, lets the customer name be edited, takes a signature, and on confirm saves the completion
 * locally before posting it to the server. onResume runs initData, initView and initListener in
 * that order: initView hands StopActivityService the user, task and newCustomer that initData
 * loads, and initListener then wires the widgets. newCustomer is shared state: initData, the
 * pencil handlers, the text and key listeners and onSigned all write it, and executeCompleteCall
 * reads it. A ConnectivityReceiver is registered on each resume and unregistered on pause.
 */
package it.dallaro.startstop.controller

import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.Gson

import it.dallaro.startstop.R
import it.dallaro.startstop.database.DatabaseHelper
import it.dallaro.startstop.model.CompletedTask
import it.dallaro.startstop.model.DetailTask
import it.dallaro.startstop.model.Task
import it.dallaro.startstop.model.User
import it.dallaro.startstop.retrofit.ApiInterface
import it.dallaro.startstop.retrofit.GetApiInterface
import it.dallaro.startstop.retrofit.responses.CompleteResponse
import it.dallaro.startstop.service.CommonService
import it.dallaro.startstop.service.ConnectivityReceiver
import it.dallaro.startstop.service.StopActivityService
import it.dallaro.startstop.service.selectedNote

import java.time.ZoneOffset
import java.time.ZonedDateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements ConnectivityReceiverListener so that connectivity changes reach
 * onNetworkConnectionChanged, which passes them to showNetworkMessage.
 */
class StopActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    private val stopActivityService = StopActivityService()

    private var apiInterface: ApiInterface? = null

    private var sessionId: String? = null
    private var token: String? = null

    private var user: User? = null
    private var task: Task? = null
    private var detailTask: DetailTask? = null

    /**
     * Stays -1 when the intent has no extras. When extras exist but lack "taskId", Bundle.getInt
     * gives 0 instead.
     */
    private var idTask = -1
    private var userId = -1
    /**
     * Seconds since the epoch in UTC, set when the task is confirmed. The same value goes to the
     * local completion row and to the POST.
     */
    private var timestamp: Long = 0
    /**
     * Filled from the signature pad only when the confirm button is pressed.
     */
    private var base64Signature = ""
    /**
     * Customer name sent with the completion. It starts from task.customer and then follows the
     * trimmed text of company_definition.
     */
    var newCustomer : String? = null
    private var commonService = CommonService()

    /**
     * True while the company edit field is open. Each pencil tap flips between opening and closing
     * the field, and onSigned or Enter resets it to false.
     */
    var clickedFirstTime = false


    /**
     * Only the layout is set here. Data, views and listeners are set up in onResume, so they are
     * rebuilt each time the activity returns to the foreground.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stop_activity)
    }

    // region initData section
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onResume() {
        super.onResume()
        // Order matters: initView and the listeners read the user, task and newCustomer that
        // initData loads.
        initData()
        initView()
        initListener()
    }


    /**
     * Fills the client menu spinner from a string array, then passes the views and the loaded data
     * to StopActivityService.
     */
    private fun initView() {
        //   start code for spinner
        val elementsClientMenu = ArrayAdapter(this, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.item_client_menu))
        elementsClientMenu.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(R.id.clientMenu)
        spinner.adapter = elementsClientMenu
        // end code for spinner

        stopActivityService.setFields(
            findViewById(R.id.title_definition),
            findViewById(R.id.duration_value),
            findViewById(R.id.end_service_value),
            findViewById(R.id.company_definition),
            findViewById(R.id.user_data),
            user,
            task,
            newCustomer
        )

        stopActivityService.signaturePadButtonDisabled(
            findViewById(R.id.signaturePad),
            findViewById(R.id.confirmButton),
            findViewById(R.id.clearButton))

        stopActivityService.itemSelectedListener(
            findViewById(R.id.signaturePad),
            findViewById(R.id.clientMenu),
            findViewById(R.id.confirmButton),
            findViewById<Button>(R.id.clearButton))
    }

    /**
     * Reads the stored user and session values, loads the task and its detail from the local
     * database, seeds the company name fields, builds the API interface and registers the
     * connectivity receiver.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun initData() {

        // Inizializzo lo shred preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        editor = preferences.edit()
        databaseHelper = DatabaseHelper(this)


        // Carico i dati dell'utente
        val jsonUser = preferences.getString("user","")
        // With no stored user the default is an empty string, for which Gson returns null, so user
        // may be null.
        user = Gson().fromJson(jsonUser, User::class.java)

        // Inizializzo la variabile uesrId
        userId = commonService.getUserId()

        // Carico l'id della task
        val bundle = intent.extras
        // Example: an intent carrying taskId 42 gives idTask 42, and the task and detail queries
        // below use 42 together with userId.
        idTask = if (bundle == null) -1
        else bundle.getInt("taskId")

        // Carico il dato corrispondente al task
        task = databaseHelper.getTask(idTask, userId)

        Log.i("uela", "qui " + idTask.toString())

        // Carico i dati corrispondenti al detttaglio del task
        detailTask =  databaseHelper.getDetailTask(idTask,userId)
        // compilo il campo customer
        newCustomer = task?.customer
        // On the first opening the company TextView is still empty: it starts from the customer.
        findViewById<TextView>(R.id.company_definition).text = findViewById<TextView>(R.id.company_definition).text.ifEmpty { newCustomer }


        //Logica per la visualizzazione dei campi Company definition
        val editText = findViewById<EditText>(R.id.edit_text_company_definition)
        // The edit field starts from the shown name, so the pencil opens on the current value.
        editText.setText(findViewById<TextView>(R.id.company_definition).text)
        // Because the TextView keeps its text across resumes, an edited name survives. Example:
        // the customer is "Alpha" and the user changes it to "Beta". On the next resume the
        // TextView is not empty, so newCustomer stays "Beta".
        newCustomer = findViewById<TextView>(R.id.company_definition).text.toString()

        // Either value may be null and is passed as it is to completePost.
        sessionId = preferences.getString("sessionId", null)
        token = preferences.getString("token", null)

        // A new Retrofit interface is built on every resume.
        apiInterface = GetApiInterface().buildRetrofit()

        // A fresh receiver replaces the field on each resume. onPause unregisters whichever one is
        // stored there.
        receiver = ConnectivityReceiver()
        // The receiver is registered on every onResume and unregistered in onPause.
        registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    // region listener section
    @RequiresApi(Build.VERSION_CODES.O)
    private fun initListener() {

        // The confirm and clear buttons are enabled only after a signature and disabled again when
        // the pad is cleared.
        val mSignaturePad = findViewById<SignaturePad>(R.id.signaturePad)
        mSignaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                // Event triggered when the pad is touched
            }

            override fun onClear() {
                findViewById<Button>(R.id.confirmButton).isEnabled =false
                findViewById<Button>(R.id.clearButton).isEnabled =false

                findViewById<Button>(R.id.confirmButton).setBackgroundResource(R.drawable.disabled_task)
                findViewById<Button>(R.id.clearButton).setBackgroundResource(R.drawable.disabled_task)

            }

            @RequiresApi(Build.VERSION_CODES.O)
            override fun onSigned() {
                //code for close keyboard
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edit_text_company_definition).windowToken,0)
                // compilo il nome cliente per il task detail
                findViewById<TextView>(R.id.company_definition).text = findViewById<EditText>(R.id.edit_text_company_definition).text.trim()
                newCustomer =
                    findViewById<TextView>(R.id.company_definition).text.toString()
                findViewById<EditText>(R.id.edit_text_company_definition).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.company_definition).visibility = View.VISIBLE
                findViewById<Button>(R.id.icon_edit_pencil).setBackgroundResource(R.mipmap.icon_edit_pencil)
                // The next tap on the pencil opens the field again.
                clickedFirstTime = false


                findViewById<Button>(R.id.confirmButton).isEnabled =true
                findViewById<Button>(R.id.clearButton).isEnabled =true
                findViewById<Button>(R.id.confirmButton).setBackgroundResource(R.drawable.white_button)
                findViewById<Button>(R.id.clearButton).setBackgroundResource(R.drawable.white_button)

                // Event triggered when the pad is signed

            }
        })

        //Logica per la visualizzazione dei campi Company definition
        findViewById<Button>(R.id.icon_edit_pencil).setOnClickListener {
            // These steps run on every tap, before the branch below decides whether this tap opens
            // or closes the edit field.
            findViewById<EditText>(R.id.edit_text_company_definition).setText(findViewById<TextView>(R.id.company_definition).text)
            findViewById<EditText>(R.id.edit_text_company_definition).setSelection(findViewById<EditText>(R.id.edit_text_company_definition).text?.length!!)
            findViewById<TextView>(R.id.company_definition).visibility= View.INVISIBLE
            findViewById<EditText>(R.id.edit_text_company_definition).visibility = View.VISIBLE
            findViewById<EditText>(R.id.edit_text_company_definition).isEnabled = true
            findViewById<EditText>(R.id.edit_text_company_definition).requestFocus()

            //code for open keyboard
            var imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            findViewById<Button>(R.id.icon_edit_pencil).setBackgroundResource(R.mipmap.icon_edit_pencil_selected)

                    // Opening tap: shows the keyboard and attaches a watcher and an Enter handler
                    // that keep the TextView and newCustomer in step with the field.
                    if (!clickedFirstTime) {
                clickedFirstTime = true
                findViewById<EditText>(R.id.edit_text_company_definition).setText(findViewById<TextView>(R.id.company_definition).text)
                findViewById<EditText>(R.id.edit_text_company_definition).setSelection(findViewById<EditText>(R.id.edit_text_company_definition).text?.length!!)
                findViewById<TextView>(R.id.company_definition).visibility= View.INVISIBLE
                findViewById<EditText>(R.id.edit_text_company_definition).visibility = View.VISIBLE
                findViewById<EditText>(R.id.edit_text_company_definition).isEnabled = true
                findViewById<EditText>(R.id.edit_text_company_definition).requestFocus()

                //code for open keyboard
                imm.showSoftInput(findViewById<EditText>(R.id.edit_text_company_definition), InputMethodManager.SHOW_IMPLICIT)

                findViewById<TextView>(R.id.company_definition).text = findViewById<EditText>(R.id.edit_text_company_definition).text.trim()
                newCustomer = findViewById<TextView>(R.id.company_definition).text.toString()

                if (findViewById<EditText>(R.id.edit_text_company_definition).visibility == View.VISIBLE) {
                    findViewById<EditText>(R.id.edit_text_company_definition).addTextChangedListener(object:TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        // Mirrors each change, trimmed, into the TextView and newCustomer.
                        // Example: typing "  Beta " gives "Beta", so confirm sees the current name
                        // even if the field is never closed.
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            findViewById<TextView>(R.id.company_definition).text = findViewById<EditText>(
                                R.id.edit_text_company_definition).text.trim()
                            newCustomer =
                                findViewById<TextView>(R.id.company_definition).text.toString()
                        }

                    })
                    // Enter commits the name, closes the field and keyboard, and returns true to
                    // consume the key. Other keys return false so they still reach the field.
                    findViewById<EditText>(R.id.edit_text_company_definition).setOnKeyListener { v, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            findViewById<TextView>(R.id.company_definition).text = findViewById<EditText>(
                                R.id.edit_text_company_definition).text.trim()
                            newCustomer =
                                findViewById<TextView>(R.id.company_definition).text.toString()
                            findViewById<EditText>(R.id.edit_text_company_definition).visibility =
                                View.INVISIBLE
                            findViewById<TextView>(R.id.company_definition).visibility = View.VISIBLE
                            findViewById<Button>(R.id.icon_edit_pencil).setBackgroundResource(R.mipmap.icon_edit_pencil)
                            clickedFirstTime = false
                            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edit_text_company_definition).windowToken,0)
                            true
                        } else false
                    }
                }
            } else {
                clickedFirstTime = false
                findViewById<Button>(R.id.icon_edit_pencil).setBackgroundResource(R.mipmap.icon_edit_pencil)


                findViewById<TextView>(R.id.company_definition).text = findViewById<EditText>(R.id.edit_text_company_definition).text.trim()
                newCustomer = findViewById<TextView>(R.id.company_definition).text.toString()
                findViewById<TextView>(R.id.company_definition).visibility = View.VISIBLE
                findViewById<EditText>(R.id.edit_text_company_definition).visibility = View.INVISIBLE

                //code to close keyboard
                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edit_text_company_definition).windowToken,0)
            }

        }

        // Resets the signature pad and spinner to their first state and clears the shared
        // selectedNote, so a new signature and note can be taken.
        findViewById<Button>(R.id.clearButton).setOnClickListener {
            findViewById<SignaturePad>(R.id.signaturePad).clear()
            findViewById<Spinner>(R.id.clientMenu).setSelection(0)
            findViewById<SignaturePad>(R.id.signaturePad).alpha = 1F
            findViewById<SignaturePad>(R.id.signaturePad).isEnabled = true
            selectedNote = ""
        }

        // Every tap starts a new save and network call.
        findViewById<Button>(R.id.confirmButton).setOnClickListener {
            executeCompleteCall()

        }

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun executeCompleteCall() {

        stopActivityService.setLoadingSpinnerVisible(
            findViewById(R.id.loading_spinner_stop), window, findViewById(R.id.layoutStopActivity))

        val call: Call<CompleteResponse>?

        base64Signature = stopActivityService.createBase64(findViewById(R.id.signaturePad))

        // When task is null this is skipped, and updateTask below receives null.
        task?.completed = 1

        commonService.removeRunningTaskID()
        // Registro anche il dato in locale per la tabella degli id
        val zdt = ZonedDateTime.now(ZoneOffset.UTC)
        // toEpochSecond gives seconds, not milliseconds.
        timestamp = zdt.toEpochSecond()

        // Inserisco gli stessi  datinella tabella dei completamenti
        databaseHelper.insertCompletedTask(CompletedTask(idTask,timestamp,base64Signature, selectedNote,newCustomer?.trim(),userId))

        // Aggiungo il dato anche nella tabella locale tasks
        databaseHelper.updateTask(idTask,userId,task)


        // When apiInterface is null, call stays null and the enqueue below does nothing.
        call = apiInterface?.completePost(sessionId,token ,base64Signature,selectedNote,idTask,timestamp,newCustomer?.trim())

        call?.enqueue(object : Callback<CompleteResponse> {
            override fun onResponse(call: Call<CompleteResponse>, response: Response<CompleteResponse>) {
                val completeResponse: CompleteResponse? = response.body()
                // Retrofit gives a null body for non-2xx responses. In that case, or when status
                // is false, the task, completion and historian rows stay in the local database.
                if(completeResponse != null) {
                    /*Cancello il dato dalle due tabelle successivamente al salvataggio completo*/
                    if(completeResponse.status){
                        databaseHelper.deleteLocalTask(idTask,userId)
                        databaseHelper.deleteCompletedTask(idTask,userId)
                        databaseHelper.deleteHistorian(idTask,userId)
                    }
                }

                // Runs whatever the response was.
                databaseHelper.deleteDetailTask(idTask,userId)

                stopActivityService.setLoadingSpinnerInvisible(
                    findViewById(R.id.loading_spinner_stop), window, findViewById(R.id.layoutStopActivity))
                val backToTaskListActivity = Intent(this@StopActivity, TaskListActivity::class.java)
                startActivity(backToTaskListActivity)
            }

            // On a network failure only the detail row is deleted. The locally saved completion is
            // kept.
            override fun onFailure(call: Call<CompleteResponse>, t: Throwable) {

                stopActivityService.setLoadingSpinnerInvisible(
                    findViewById(R.id.loading_spinner_stop), window, findViewById(R.id.layoutStopActivity))
                databaseHelper.deleteDetailTask(idTask,userId)

                val backToTaskListActivity = Intent(this@StopActivity, TaskListActivity::class.java)
                startActivity(backToTaskListActivity)
            }
        })
    }

    // region connectivity section
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    // Going back reopens the task screen for the current task
    override fun onBackPressed() {
        // super is not called, so this activity is not finished by Back. TaskActivity is started
        // for the same idTask instead.
        val intentToTask = Intent(this, TaskActivity::class.java)
        intentToTask.putExtra("taskId", idTask)
        startActivity(intentToTask)
    }

    /**
     * When connected, asks CommonService to sync with an empty string and -1 and to send
     * completions for this user. Nothing happens on disconnect.
     */
    private fun showNetworkMessage(isConnected: Boolean) {
        if (isConnected) {
            commonService.syncCall("",userId,-1)
            commonService.completeCall(userId)
        }
    }

    /**
     * Assigned in initData and released in onPause.
     */
    private var receiver: ConnectivityReceiver? = null

    // Unregisters the connectivity receiver when the activity pauses
    override fun onPause() {
        super.onPause()
        // The !! relies on initData having assigned receiver during onResume. It throws
        // NullPointerException if onPause runs with receiver still null.
        unregisterReceiver(receiver!!)
    }

}
