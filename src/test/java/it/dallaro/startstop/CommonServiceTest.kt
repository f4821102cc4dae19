/*
 * Checks CommonService's sync, complete and preference helpers against a local HTTP server whose
 * replies come from a map that each test fills. setUp fills the globals, points URL at the server,
 * and seeds task 101 for user 1 with a detail row and one start event. Each test then calls the
 * service, which answers asynchronously, and polls the database with waitUntil until the outcome
 * shows. The server starts when the test instance is built and is stopped after each test.
 */
package it.dallaro.startstop

import com.sun.net.httpserver.HttpServer
import it.dallaro.startstop.controller.databaseHelper
import it.dallaro.startstop.controller.editor
import it.dallaro.startstop.model.CompletedTask
import it.dallaro.startstop.model.DetailTask
import it.dallaro.startstop.model.Historian
import it.dallaro.startstop.service.CommonService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CommonServiceTest {

    private val service = CommonService()

    /** Answers each path of booking_mobile/ with the status and body given for it; records the requests. */
    private val answers = HashMap<String, Pair<Int, String>>()
    private val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Port 0 lets the system pick a free port; setUp reads it back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/booking_mobile/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/booking_mobile/")
            // Each request is recorded as its path, a space and its body. The list is synchronized
            // because the handler runs on the server's own thread.
            requests.add(path + " " + exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            // A path with no entry in answers gets a 404 with an empty body.
            val (status, body) = answers[path] ?: (404 to "")
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    @Before
    fun setUp() {
        initGlobals()
        // Token T and a user with id 1 are what the sync request and getUserId read.
        editor.putString("URL", "http://127.0.0.1:${server.address.port}").putString("token", "T")
            .putString("user", """{"id":1,"name":"Mario","surname":"Rossi"}""").commit()
        databaseHelper.insertTask(task(101))
        // Task 101's row is pressed, started and running, with synchronized 0.
        databaseHelper.insertDetailTask(DetailTask(1, 1, 1, 1, 101, 0, 0, 0, 0, 0))
        databaseHelper.insertHistorian(Historian(101, "start", 1000, 1))
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The synchronized column of task 101 for user 1.
     */
    private fun synchronizedFlag() = databaseHelper.getDetailTask(101, 1).synchronized

    @Test
    fun syncFailuresMarkTheRowUnsynchronizedAndKeepTheHistory() {
        // Four failures in turn: status false, a body without result, a 500, and, for null, no
        // server at all.
        val outcomes = listOf(200 to """{"result":{"status":false}}""", 200 to "{}", 500 to "", null)
        for (answer in outcomes) {
            if (answer == null) server.stop(0) else answers["sync"] = answer
            service.syncCall("", 1, -1)
            // The call sets the row to synchronized at once, before any reply. Each failure then
            // puts it back to 0 while the start event stays.
            assertEquals(1, synchronizedFlag())
            waitUntil { synchronizedFlag() == 0 }
            assertEquals(1, databaseHelper.getHistorianList(101, 1).size)
        }
    }

    @Test
    fun syncSendsTheNewEventAndDeletesTheHistoryOnlyOnTrue() {
        databaseHelper.insertTask(task(102))
        // A second task whose row is not started, so only task 101's data should go out.
        databaseHelper.insertDetailTask(DetailTask(0, 0, 0, 1, 102, 0, 0, 0, 0, 0))
        answers["sync"] = 200 to """{"result":{"status":true}}"""
        service.syncCall("pause", 1, 101)
        // The stored history is deleted only after a true status.
        waitUntil { databaseHelper.getHistorianList(101, 1).isEmpty() }
        assertEquals(1, synchronizedFlag())
        // One request carries both the stored start event and the new pause event, with the token.
        assertEquals(1, requests.size)
        assertTrue(requests[0].contains(""""type":"start""""))
        assertTrue(requests[0].contains(""""type":"pause""""))
        assertTrue(requests[0].contains(""""token":"T""""))
    }

    @Test
    fun completeCallCompletesOnlyAfterASuccessfulSync() {
        databaseHelper.insertCompletedTask(CompletedTask(101, 2000, "", "Cliente assente", "Cliente", 1))
        answers["sync"] = 200 to """{"result":{"status":false}}"""
        service.completeCall(1)
        // With status false, completeCall stops after the sync request.
        waitUntil { requests.size == 1 }
        // The sleep and an extra looper run give a complete request time to appear, if one were
        // sent.
        Thread.sleep(200)
        waitUntil { true }
        assertEquals(1, requests.size)

        answers["sync"] = 200 to """{"result":{"status":true}}"""
        answers["complete"] = 200 to """{"status":true}"""
        // This time requests[1] is the sync and requests[2] the complete call.
        service.completeCall(1)
        waitUntil { databaseHelper.getCompletedTaskList(1).isEmpty() }
        // The note arrives percent-encoded, its space sent as %20.
        assertTrue(requests[2].startsWith("complete ") && requests[2].contains("note=Cliente%20assente"))
        // A completed task also loses its task and detail rows.
        assertTrue(databaseHelper.getTaskList(1).isEmpty())
        assertTrue(databaseHelper.getDetailTaskList(1).isEmpty())
    }

    @Test
    fun userAndRunningTaskComeFromThePreferences() {
        assertEquals(1, service.getUserId())
        // -1 means no running task is stored.
        assertEquals(-1, service.getRunningTaskID())
        service.setRunningTaskID(101)
        assertEquals(101, service.getRunningTaskID())
        service.removeRunningTaskID()
        assertEquals(-1, service.getRunningTaskID())
        editor.remove("user").commit()
        // With no stored user, getUserId returns -1.
        assertEquals(-1, service.getUserId())
    }
}
