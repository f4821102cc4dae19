/*
 * Stand-in for the booking server, which can't be had here: a small working replacement of
 * <URL>/booking_mobile/ login, task_list, sync and complete, written from the app's ApiInterface
 * and response classes. It keeps its users and tasks in memory, loaded from booking.json beside
 * it, and listens on 127.0.0.1 only.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class BookingServer(dataFile: File = File("stubs/booking.json")) {

    private val data = JsonParser().parse(dataFile.readText()).asJsonObject
    private val users = data.getAsJsonArray("users").map { it.asJsonObject }
    private val tasks = data.getAsJsonArray("tasks").map { it.asJsonObject }

    /** Session cookie value to (user id, csrf token). */
    private val sessions = HashMap<String, Pair<Int, String>>()
    private var server: HttpServer? = null

    /** Starts on the given port (0 for a free one) and returns the address the app stores as URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/booking_mobile/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                answer(exchange, 500, "{}")
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
    }

    /** The server's own copy of a task, for a look at what the app has sent. */
    @Synchronized
    fun task(id: Int): JsonObject = tasks.first { it["id"].asInt == id }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when (exchange.requestURI.path.removePrefix("/booking_mobile/")) {
            "login" -> login(exchange, form(body))
            "task_list" -> {
                val userId = session(exchange)?.first ?: return answer(exchange, 401, "{}")
                val list = JsonArray()
                tasks.filter { it["user"].asInt == userId && !isCompleted(it) }.forEach { task ->
                    list.add(task.deepCopy().apply { remove("user"); remove("completed") })
                }
                answer(exchange, 200, list.toString())
            }
            "sync" -> answer(exchange, 200, """{"result":{"status":${sync(session(exchange), body)}}}""")
            "complete" -> answer(exchange, 200, """{"status":${complete(session(exchange), form(body))}}""")
            else -> answer(exchange, 404, "{}")
        }
    }

    private fun login(exchange: HttpExchange, form: Map<String, String>) {
        val user = users.firstOrNull {
            it["email"].asString.equals(form["email"], ignoreCase = true) && it["password"].asString == form["password"]
        } ?: return answer(exchange, 401, "{}")
        val sessionId = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        sessions[sessionId] = user["id"].asInt to token
        exchange.responseHeaders.add("Set-Cookie", "session=$sessionId; Path=/; HttpOnly")
        val answer = JsonObject().apply {
            addProperty("uid", user["id"].asInt)
            addProperty("csrf_token", token)
            addProperty("name", user["name"].asString)
            addProperty("surname", user["surname"].asString)
        }
        answer(exchange, 200, answer.toString())
    }

    /**
     * Applies each event to its task in time order: start and restart make it "progress", pause
     * makes it "pending" and adds the seconds worked since the last start.
     */
    private fun sync(session: Pair<Int, String>?, body: String): Boolean {
        val params = JsonParser().parse(body).asJsonObject.getAsJsonObject("params")
        if (session == null || params["token"]?.asString != session.second) return false
        val data = params.getAsJsonArray("data").map { it.asJsonObject }
        val owned = data.map { entry -> ownTask(session, entry["taskId"].asInt) }
        if (owned.any { it == null }) return false
        data.zip(owned).forEach { (entry, task) ->
            val events = (entry.getAsJsonArray("list") ?: JsonArray()).map { it.asJsonObject }
            for (event in events.sortedBy { it["timeStamp"].asLong }) {
                val time = event["timeStamp"].asLong
                when (event["type"].asString) {
                    "start", "restart" -> task!!.addProperty("state", "progress")
                    "pause" -> if (task!!["state"].asString == "progress") {
                        task.addProperty("state", "pending")
                        task.addProperty("duration", task["duration"].asLong + time - task["last_timestamp"].asLong)
                    }
                }
                task!!.addProperty("last_timestamp", time)
            }
        }
        return true
    }

    private fun complete(session: Pair<Int, String>?, form: Map<String, String>): Boolean {
        if (session == null || form["csrf_token"] != session.second) return false
        val task = ownTask(session, form["tid"]?.toIntOrNull() ?: return false) ?: return false
        task.addProperty("completed", true)
        task.addProperty("completed_at", form["timestamp"]?.toLongOrNull())
        task.addProperty("signature", form["signature"] ?: "")
        task.addProperty("note", form["note"] ?: "")
        task.addProperty("customer_sign", form["customer_sign"] ?: "")
        return true
    }

    private fun ownTask(session: Pair<Int, String>, taskId: Int): JsonObject? =
        tasks.firstOrNull { it["id"].asInt == taskId && it["user"].asInt == session.first && !isCompleted(it) }

    private fun isCompleted(task: JsonObject) = task["completed"]?.asBoolean == true

    private fun session(exchange: HttpExchange): Pair<Int, String>? {
        val cookies = exchange.requestHeaders["Cookie"] ?: return null
        return cookies.flatMap { it.split(";") }.map { it.trim() }
            .firstNotNullOfOrNull { sessions[it.removePrefix("session=")] }
    }

    private fun form(body: String): Map<String, String> = body.split("&").filter { "=" in it }.associate {
        val (name, value) = it.split("=", limit = 2)
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the server for a run by hand: the port is the first argument, 8080 when none is given. */
fun main(args: Array<String>) {
    val address = BookingServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Booking server stand-in listening at $address (enter it as the server address)")
}
