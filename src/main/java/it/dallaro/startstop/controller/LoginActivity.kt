/*
 * Signs the operator in against a server address typed on screen, and sets up the shared
 * preferences, editor and database helper that the other screens and services read. onCreate runs
 * initData before anything touches preferences. It starts TaskListActivity when the
 * goToTaskListActivity flag is set, then pre-fills the address field. A click runs login, which
 * stops with a message on any empty field, commits the URL and then enqueues the login POST. A
 * reply with a body stores the session cookie, token and user as JSON and opens the list; a
 * missing body or a failed call only shows a message.
 */
package it.dallaro.startstop.controller

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import it.dallaro.startstop.R
import it.dallaro.startstop.database.DatabaseHelper
import it.dallaro.startstop.model.User
import it.dallaro.startstop.retrofit.GetApiInterface
import it.dallaro.startstop.retrofit.responses.LoginResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Set by each activity in its initData (LoginActivity first) and read by the services.
 */
lateinit var preferences: SharedPreferences
lateinit var editor: SharedPreferences.Editor
/**
 * Created in initData with the current activity as its context, so it is ready before login or any
 * list screen uses it.
 */
lateinit var databaseHelper: DatabaseHelper

/**
 * The launcher. Logs the operator in and stores what the other screens read: URL, sessionId,
 * token and user. Goes straight to the list when the operator left it without logging out.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        // Must come first: the flag check and the address field both read preferences, which is
        // lateinit and throws if unset.
        initData()
        // The login screen is not finished here, so the rest of onCreate still runs and the screen
        // stays under the list.
        if (preferences.getBoolean("goToTaskListActivity", false)) {
            startActivity(Intent(this, TaskListActivity::class.java))
        }
        // Shows the last committed address, or an empty field when none was ever saved.
        findViewById<EditText>(R.id.url).setText(preferences.getString("URL", ""))
        findViewById<Button>(R.id.loginButton).setOnClickListener { login() }
    }

    private fun initData() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        editor = preferences.edit()
        databaseHelper = DatabaseHelper(this)
    }

    private fun login() {
        val url = findViewById<EditText>(R.id.url).text.toString().trim()
        val email = findViewById<EditText>(R.id.email).text.toString().trim()
        // The password is kept exactly as typed, spaces included, while URL and email are trimmed.
        val password = findViewById<EditText>(R.id.password).text.toString()
        // Any blank field stops the login before a request is built, e.g. a filled URL and email
        // with no password only shows the empty-field message.
        if (url == "" || email == "" || password == "") {
            showMessage(R.string.empty_field)
            return
        }
        editor.putString("URL", url)
        // commit writes synchronously, so the address is stored before buildRetrofit runs on the
        // next line.
        editor.commit()

        // A null from buildRetrofit, or from loginPost, is reported as an unreachable server, and
        // no request is sent.
        val call = GetApiInterface().buildRetrofit()?.loginPost(email, password)
        if (call == null) {
            showMessage(R.string.server_unreachable)
            return
        }
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val loginResponse = response.body()
                // Retrofit gives no body for a non-2xx reply, so a rejected login lands here as
                // refused credentials.
                if (loginResponse == null) {
                    showMessage(R.string.login_refused)
                    return
                }
                // Only the name=value part of the cookie is sent back as the Cookie header.
                editor.putString("sessionId", response.headers()["Set-Cookie"]?.substringBefore(";"))
                editor.putString("token", loginResponse.token)
                // A missing userId is stored as 0 inside the user JSON.
                editor.putString("user", Gson().toJson(
                    User(loginResponse.userId ?: 0, loginResponse.name, loginResponse.surname)))
                // All three keys are written in one commit before the list starts, so
                // TaskListActivity finds them.
                editor.commit()
                startActivity(Intent(this@LoginActivity, TaskListActivity::class.java))
            }

            // Network errors reach here, not HTTP error statuses, which arrive in onResponse.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                showMessage(R.string.server_unreachable)
            }
        })
    }

    /**
     * Takes a string resource id, not the text itself.
     */
    private fun showMessage(message: Int) {
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
    }
}
