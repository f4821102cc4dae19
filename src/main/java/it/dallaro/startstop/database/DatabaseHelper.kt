/*
 * Stores a work-task app's local data in five SQLite tables through Android's SQLiteOpenHelper:
 * tasks, users, a status history per task, completion records and per-task timer state ("detail"
 * rows). Each table has its own auto-increment id, but rows are always looked up by the pair
 * idTask plus idUser and never by that id. Writers build ContentValues from model objects and
 * readers walk cursors back into model objects by column name. Timer rows carry a synchronized
 * flag: rows at 0 are returned by getNotSynchronizedDetailTaskList, and
 * updateSynchronizeDetailTask sets the flag. Any schema version change wipes and rebuilds every
 * table.
 */
package it.dallaro.startstop.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import it.dallaro.startstop.model.CompletedTask
import it.dallaro.startstop.model.DetailTask
import it.dallaro.startstop.model.Historian
import it.dallaro.startstop.model.Task

/**
 * Single helper for all five tables; Range lint is suppressed because every getColumnIndex call
 * asks for a column that the schema below defines and the query selects, so the index is never -1
 * in the shown queries.
 */
@SuppressLint("Range")
class DatabaseHelper(context: Context): SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "StartAndStop"
        /**
         * Raising this number makes onUpgrade run on the next open, and onUpgrade drops every
         * table, so all local data is lost.
         */
        private const val DB_VERSION = 43

        /* Table and columns of Task */
        private const val TABLE_TASK = "tasks"
        /**
         * Auto-increment row key shared by name across all tables; it is never read back or used
         * in a WHERE clause here.
         */
        private const val ID = "id"
        /**
         * Task identifier kept apart from the row id; together with idUser it is the key every
         * update, delete and single-row read matches on.
         */
        private const val ID_TASK = "idTask"
        private const val EVENT = "event"
        private const val TITLE = "title"
        private const val DATE_START = "dateStart"
        private const val DATE_FINISH = "dateFinish"
        private const val PAVILION = "pavilion"
        private const val LANE = "lane"
        private const val CUSTOMER = "customer"
        private const val CUSTOMER_INVOICE = "customerInvoice"
        private const val CUSTOMER_REFERENCE = "customerReference"
        private const val CUSTOMER_TELEPHONE = "customerTelephone"
        private const val OPERATOR = "operator"
        /**
         * Named customerOrder rather than order, which is a reserved SQL word and would need
         * quoting in CREATE and SELECT.
         */
        private const val ORDER = "customerOrder"
        private const val PARKING = "parking"
        private const val PRODUCT = "product"
        private const val OPERATIVE_NOTE = "operativeNote"
        private const val ID_USER = "idUser"
        /**
         * Integer flag; getTaskList returns only rows where this is 0.
         */
        private const val COMPLETED = "completed"
        private const val STATE = "state"
        private const val DURATION = "duration"
        private const val ADD_INFO_RECAP = "addInfoRecap"
        private const val LAST_TIMESTAMP = "lastTimestamp"

        /* Table and columns of User */
        private const val TABLE_USER = "user"
        private const val NAME = "name"
        private const val SURNAME = "surname"
        private const val EMAIL = "email"
        private const val PASSWORD = "password"

        /* Table and columns of Historian */
        private const val TABLE_HISTORIAN = "historian"
        private const val STATUS_TASK = "statusTask"
        private const val TIMESTAMP = "timestamp"

        /* Table and columns of CompletedTask */
        private const val TABLE_COMPLETED_TASK = "completedTasks"
        private const val BASE64_SIGNATURE = "base64Signature"
        private const val NOTE = "note"
        private const val NEW_CUSTOMER = "newCustomer"

        /* Table and columns of DetailTask */
        private const val TABLE_DETAIL_TASK = "detailTask"
        private const val PRESSED = "pressed"
        private const val IS_TASK_STARTED = "isTaskStarted"
        private const val TIME_IS_RUNNING = "timeIsRunning"
        private const val START_TIME = "startTime"
        private const val LAST_START_TIME = "lastStartTime"
        private const val CURRENT_DURATION = "currentDuration"
        /**
         * Integer flag; getNotSynchronizedDetailTaskList selects rows where it is 0.
         */
        private const val SYNCHRONIZED = "synchronized"
        /**
         * Written only by updateDetailTaskFromRemote; insertDetailTask leaves it NULL.
         */
        private const val START_DURATION = "startDuration"

    }

    /**
     * Called by SQLiteOpenHelper the first time the database file is opened, and again at the end
     * of onUpgrade.
     */
    override fun onCreate(db:SQLiteDatabase) {
        // LONG is not a native SQLite type; by SQLite's affinity rules it gets NUMERIC affinity,
        // so the integer timestamps and durations stored here stay integers.
        val sqlTask = "CREATE TABLE $TABLE_TASK($ID " +
                "INTEGER PRIMARY KEY AUTOINCREMENT, $ID_TASK INTEGER, $EVENT TEXT, " +
                "$TITLE TEXT, $DATE_START INTEGER, $DATE_FINISH INTEGER, $PAVILION INTEGER, " +
                "$LANE INTEGER, $CUSTOMER TEXT, $CUSTOMER_INVOICE TEXT, $CUSTOMER_REFERENCE TEXT, " +
                "$CUSTOMER_TELEPHONE TEXT, $OPERATOR TEXT, $ORDER TEXT, $PARKING INTEGER, " +
                "$PRODUCT TEXT, $OPERATIVE_NOTE TEXT, $ID_USER INTEGER, $COMPLETED INTEGER, " +
                "$STATE TEXT, $DURATION LONG, $ADD_INFO_RECAP TEXT, $LAST_TIMESTAMP LONG)"

        // NOCASE makes comparisons and sorting on email ignore ASCII letter case, so the same
        // address with different case compares equal.
        val sqlUser = "CREATE TABLE $TABLE_USER($ID " +
                "INTEGER PRIMARY KEY AUTOINCREMENT, $NAME TEXT, $SURNAME TEXT," +
                " $EMAIL TEXT COLLATE NOCASE, $PASSWORD TEXT)"

        val sqlHistorian = "CREATE TABLE $TABLE_HISTORIAN($ID " +
                "INTEGER PRIMARY KEY AUTOINCREMENT, $STATUS_TASK TEXT, $TIMESTAMP INTEGER, " +
                "$ID_TASK INTEGER, $ID_USER INTEGER)"

        val sqlCompletedTask = "CREATE TABLE $TABLE_COMPLETED_TASK($ID " +
                "INTEGER PRIMARY KEY AUTOINCREMENT, $ID_TASK INTEGER, $TIMESTAMP INTEGER, " +
                "$BASE64_SIGNATURE TEXT, $NOTE TEXT, $NEW_CUSTOMER TEXT, $ID_USER INTEGER)"

        val sqlDetailTask = "CREATE TABLE $TABLE_DETAIL_TASK($ID " +
                "INTEGER PRIMARY KEY AUTOINCREMENT, $ID_USER INTEGER, $ID_TASK INTEGER, " +
                "$PRESSED INTEGER, $IS_TASK_STARTED INTEGER, $TIME_IS_RUNNING INTEGER, " +
                "$START_TIME LONG, $LAST_START_TIME LONG, $CURRENT_DURATION LONG, " +
                "$SYNCHRONIZED INTEGER, $START_DURATION LONG)"

        // No table declares a reference to another, so the order of these statements does not
        // matter.
        db.execSQL(sqlTask)
        db.execSQL(sqlUser)
        db.execSQL(sqlHistorian)
        db.execSQL(sqlCompletedTask)
        db.execSQL(sqlDetailTask)
    }

    /**
     * Ignores both version numbers: any version change drops all five tables and rebuilds them
     * empty, so nothing is migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val sqlUser = "DROP TABLE IF EXISTS $TABLE_USER"
        val sqlTask = "DROP TABLE IF EXISTS $TABLE_TASK"
        val sqlHistorian = "DROP TABLE IF EXISTS $TABLE_HISTORIAN"
        val sqlCompletedTask = "DROP TABLE IF EXISTS $TABLE_COMPLETED_TASK"
        val sqlDetailTask = "DROP TABLE IF EXISTS $TABLE_DETAIL_TASK"
        db.execSQL(sqlUser)
        db.execSQL(sqlTask)
        db.execSQL(sqlHistorian)
        db.execSQL(sqlCompletedTask)
        db.execSQL(sqlDetailTask)
        // Rebuilds the current schema on the same db handle, so after an upgrade the tables exist
        // again, empty.
        onCreate(db)
    }

    /**
     * Copies every Task field into its column and inserts one row. No uniqueness is enforced on
     * idTask plus idUser, so inserting the same task twice leaves two rows that later updates and
     * deletes both match.
     */
    fun insertTask(task: Task): Boolean{
        val db = this.writableDatabase

        val contentValues = ContentValues()

        contentValues.put(ID_TASK, task.taskId)
        contentValues.put(EVENT, task.event)
        contentValues.put(TITLE, task.title)
        contentValues.put(DATE_START, task.dateStart)
        contentValues.put(DATE_FINISH, task.dateFinish)
        contentValues.put(PAVILION, task.pavilion)
        contentValues.put(LANE, task.lane)
        contentValues.put(CUSTOMER, task.customer)
        contentValues.put(CUSTOMER_INVOICE, task.customerInvoice)
        contentValues.put(CUSTOMER_REFERENCE, task.customerReference)
        contentValues.put(CUSTOMER_TELEPHONE, task.telephone)
        contentValues.put(OPERATOR, task.operator)
        contentValues.put(ORDER, task.order)
        contentValues.put(PARKING, task.parking)
        contentValues.put(PRODUCT, task.product)
        contentValues.put(OPERATIVE_NOTE, task.operativeNote)
        contentValues.put(ID_USER, task.idUser)
        contentValues.put(COMPLETED, task.completed)
        contentValues.put(STATE, task.state)
        contentValues.put(DURATION, task.duration)
        contentValues.put(ADD_INFO_RECAP, task.addInfoRecap)
        contentValues.put(LAST_TIMESTAMP, task.lastTimestamp)

        // SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails, so true means
        // exactly one row was added.
        return db.insert(TABLE_TASK, null, contentValues) != -1L
    }

    /**
     * Adds one completion record; several records for the same task and user can coexist, and
     * deleteCompletedTask removes them all.
     */
    fun insertCompletedTask(task: CompletedTask): Boolean{
        val db = this.writableDatabase

        val contentValues = ContentValues()

        contentValues.put(ID_TASK, task.taskId)
        contentValues.put(TIMESTAMP, task.timeStamp)
        contentValues.put(BASE64_SIGNATURE, task.base64Signature)
        contentValues.put(NOTE, task.note)
        contentValues.put(NEW_CUSTOMER, task.newCustomer)
        contentValues.put(ID_USER, task.userId)

        return db.insert(TABLE_COMPLETED_TASK, null, contentValues) != -1L
    }

    /**
     * Appends one status event for a task; getHistorianList reads the events back and
     * deleteHistorian clears them for a task and user.
     */
    fun insertHistorian(historian: Historian): Boolean{
        val db = this.writableDatabase

        val contentValues = ContentValues()

        contentValues.put(ID_TASK, historian.getTaskId())
        contentValues.put(TIMESTAMP, historian.getTimeStamp())
        contentValues.put(STATUS_TASK, historian.getType())
        contentValues.put(ID_USER, historian.getUserId())

        return db.insert(TABLE_HISTORIAN, null, contentValues) != -1L
    }

    /**
     * Creates the timer row for a task and user. startDuration is not set, so the column holds
     * NULL until updateDetailTaskFromRemote writes it.
     */
    fun insertDetailTask(detailTask: DetailTask): Boolean{
        val db = this.writableDatabase

        val contentValues = ContentValues()

        contentValues.put(PRESSED, detailTask.pressed)
        contentValues.put(IS_TASK_STARTED, detailTask.isTaskStarted)
        contentValues.put(TIME_IS_RUNNING, detailTask.timeIsRunning)
        contentValues.put(ID_TASK, detailTask.taskId)
        contentValues.put(ID_USER, detailTask.userId)
        contentValues.put(START_TIME, detailTask.startTime)
        contentValues.put(LAST_START_TIME, detailTask.lastStartTime)
        contentValues.put(CURRENT_DURATION, detailTask.currentDuration)
        contentValues.put(SYNCHRONIZED, detailTask.synchronized)

        return db.insert(TABLE_DETAIL_TASK, null, contentValues) != -1L
    }

    /**
     * Saves only the timer fields (start times, running duration, sync flag) onto every row
     * matching the task and user, leaving the flags and startDuration untouched. A null detailTask
     * writes NULL into all four columns.
     */
    fun updateDetailTaskCurrentTime(taskId: Int?, userId: Int?, detailTask: DetailTask?): Boolean{
        val db = this.writableDatabase
        val contentValues = ContentValues()

        contentValues.put(START_TIME, detailTask?.startTime)
        contentValues.put(LAST_START_TIME, detailTask?.lastStartTime)
        contentValues.put(CURRENT_DURATION, detailTask?.currentDuration)
        contentValues.put(SYNCHRONIZED, detailTask?.synchronized)
        // The ids are bound as text such as "5"; because idTask and idUser have INTEGER affinity,
        // SQLite converts the bound text before comparing, so it matches the stored 5. A null id
        // becomes the text "null" and matches nothing.
        db.update(TABLE_DETAIL_TASK, contentValues, "$ID_TASK = ? AND $ID_USER = ?",
            arrayOf("$taskId", "$userId"))
        // Returns true whatever db.update reports, including when no row matched; callers cannot
        // tell a missing row from this result.
        return true
    }

    /**
     * Overwrites the flags, keys, sync flag and startDuration of the matching row with the given
     * object's values; startTime, lastStartTime and currentDuration keep their local values.
     */
    fun updateDetailTaskFromRemote(taskId: Int?, userId: Int?, detailTask: DetailTask?): Boolean{
        val db = this.writableDatabase
        val contentValues = ContentValues()

        contentValues.put(PRESSED, detailTask?.pressed)
        contentValues.put(IS_TASK_STARTED, detailTask?.isTaskStarted)
        contentValues.put(TIME_IS_RUNNING, detailTask?.timeIsRunning)
        // The key columns are rewritten from detailTask itself, so if its ids differ from the
        // taskId and userId arguments, the row moves to the new key and later lookups must use the
        // new pair.
        contentValues.put(ID_TASK, detailTask?.taskId)
        contentValues.put(ID_USER, detailTask?.userId)
        contentValues.put(SYNCHRONIZED, detailTask?.synchronized)
        contentValues.put(START_DURATION, detailTask?.startDuration)
        db.update(TABLE_DETAIL_TASK, contentValues, "$ID_TASK = ? AND $ID_USER = ?",
            arrayOf("$taskId", "$userId"))
        return true
    }

    /**
     * Changes only the synchronized column of the matching rows; like the other detail updates it
     * returns true even when nothing matched.
     */
    fun updateSynchronizeDetailTask(taskId: Int?, userId: Int?, synchronized: Int): Boolean{
        val db = this.writableDatabase
        val contentValues = ContentValues()

        contentValues.put(SYNCHRONIZED, synchronized)
        db.update(TABLE_DETAIL_TASK, contentValues, "$ID_TASK = ? AND $ID_USER = ?",
            arrayOf("$taskId", "$userId"))
        return true
    }

    /**
     * Reads the single timer row for a task and user. The row must exist: with no match
     * moveToFirst returns false and the first getInt call throws.
     */
    fun getDetailTask(taskId: Int?, userId: Int?): DetailTask{
        val db = this.readableDatabase
        // Ids are concatenated into the SQL rather than bound; a null id produces "= null", which
        // SQL never treats as true, so the query returns no rows.
        val selectQuery = "SELECT * FROM "+ TABLE_DETAIL_TASK+" WHERE "+ ID_TASK+" = "+taskId+" AND "+ ID_USER+" = "+ userId
        val c = db.rawQuery(selectQuery, null)
        c.moveToFirst()

        // Arguments are positional and DetailTask takes userId before taskId, so the order of
        // these reads must follow that constructor. Reading a NULL startDuration into getLong
        // depends on the cursor implementation.
        return DetailTask(
            c.getInt(c.getColumnIndex(PRESSED)),
            c.getInt(c.getColumnIndex(IS_TASK_STARTED)),
            c.getInt(c.getColumnIndex(TIME_IS_RUNNING)),
            c.getInt(c.getColumnIndex(ID_USER)),
            c.getInt(c.getColumnIndex(ID_TASK)),
            c.getLong(c.getColumnIndex(START_TIME)),
            c.getLong(c.getColumnIndex(LAST_START_TIME)),
            c.getLong(c.getColumnIndex(CURRENT_DURATION)),
            c.getInt(c.getColumnIndex(SYNCHRONIZED)),
            c.getLong(c.getColumnIndex(START_DURATION))
        ).also { c.close() }
    }

    /**
     * Returns every timer row of one user, in whatever order SQLite yields, since no ORDER BY is
     * given.
     */
    fun getDetailTaskList(idUser: Int?): List<DetailTask>{
        val detailTaskList: MutableList<DetailTask> = java.util.ArrayList()
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM " + TABLE_DETAIL_TASK + " WHERE " + ID_USER + " = ?",
            arrayOf(idUser.toString())
        )

        // Column indices are looked up once from the cursor, not per row, since they are the same
        // for every row of the result.
        val iPressed = cursor.getColumnIndex(PRESSED)
        val iIsTaskStarted = cursor.getColumnIndex(IS_TASK_STARTED)
        val iTimeIsRunning = cursor.getColumnIndex(TIME_IS_RUNNING)
        val iIdUser = cursor.getColumnIndex(ID_USER)
        val iIdTask = cursor.getColumnIndex(ID_TASK)
        val iStartTime = cursor.getColumnIndex(START_TIME)
        val iLastStartTime = cursor.getColumnIndex(LAST_START_TIME)
        val iCurrentDuration = cursor.getColumnIndex(CURRENT_DURATION)
        val iSynchronized = cursor.getColumnIndex(SYNCHRONIZED)
        val iStartDuration = cursor.getColumnIndex(START_DURATION)

        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val pressed = cursor.getInt(iPressed)
            val isTaskStarted = cursor.getInt(iIsTaskStarted)
            val timeIsRunning = cursor.getInt(iTimeIsRunning)
            val userId = cursor.getInt(iIdUser)
            val taskId = cursor.getInt(iIdTask)
            val startTime = cursor.getLong(iStartTime)
            val lastStartTime = cursor.getLong(iLastStartTime)
            val currentDuration = cursor.getLong(iCurrentDuration)
            val synchronized = cursor.getInt(iSynchronized)
            val startDuration = cursor.getLong(iStartDuration)

            detailTaskList.add(DetailTask(pressed, isTaskStarted, timeIsRunning, userId, taskId, startTime, lastStartTime, currentDuration, synchronized, startDuration))

            cursor.moveToNext()
        }
        cursor.close()
        return detailTaskList
    }

    /**
     * Same mapping as getDetailTaskList, limited to rows whose synchronized flag is 0; a row with
     * a NULL flag is not returned.
     */
    fun getNotSynchronizedDetailTaskList(idUser: Int?): List<DetailTask>{
        val detailTaskList: MutableList<DetailTask> = java.util.ArrayList()
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM " + TABLE_DETAIL_TASK + " WHERE " + ID_USER + " = ? AND " + SYNCHRONIZED+" = 0",
            arrayOf(idUser.toString())
        )

        val iPressed = cursor.getColumnIndex(PRESSED)
        val iIsTaskStarted = cursor.getColumnIndex(IS_TASK_STARTED)
        val iTimeIsRunning = cursor.getColumnIndex(TIME_IS_RUNNING)
        val iIdUser = cursor.getColumnIndex(ID_USER)
        val iIdTask = cursor.getColumnIndex(ID_TASK)
        val iStartTime = cursor.getColumnIndex(START_TIME)
        val iLastStartTime = cursor.getColumnIndex(LAST_START_TIME)
        val iCurrentDuration = cursor.getColumnIndex(CURRENT_DURATION)
        val iSynchronized = cursor.getColumnIndex(SYNCHRONIZED)
        val iStartDuration = cursor.getColumnIndex(START_DURATION)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val pressed = cursor.getInt(iPressed)
            val isTaskStarted = cursor.getInt(iIsTaskStarted)
            val timeIsRunning = cursor.getInt(iTimeIsRunning)
            val userId = cursor.getInt(iIdUser)
            val taskId = cursor.getInt(iIdTask)
            val startTime = cursor.getLong(iStartTime)
            val lastStartTime = cursor.getLong(iLastStartTime)
            val currentDuration = cursor.getLong(iCurrentDuration)
            val synchronized = cursor.getInt(iSynchronized)
            val startDuration = cursor.getLong(iStartDuration)

            detailTaskList.add(DetailTask(pressed, isTaskStarted, timeIsRunning, userId, taskId, startTime, lastStartTime, currentDuration, synchronized, startDuration))

            cursor.moveToNext()
        }
        cursor.close()
        return detailTaskList
    }

    /**
     * Removes only the tasks rows for this task and user; its timer, history and completion rows
     * stay until deleteDetailTask, deleteHistorian and deleteCompletedTask are called.
     */
    fun deleteLocalTask(taskId: Int?, userId: Int?){
        val db = this.writableDatabase
        db.delete(TABLE_TASK, ID_TASK+"=? AND "+ID_USER+"=?",
            arrayOf("$taskId", "$userId"))
    }

    /**
     * Deletes every timer row matching the task and user; no result is returned, so a call that
     * matches nothing is silent.
     */
    fun deleteDetailTask(taskId: Int?, userId: Int?){
        val db = this.writableDatabase
        db.delete(TABLE_DETAIL_TASK, ID_TASK+"=? AND "+ID_USER+"=?",
            arrayOf("$taskId", "$userId"))
    }

    /**
     * Returns just the pressed flag of each of the user's timer rows, without their task ids, in
     * the table's scan order.
     */
    fun getPressedListOnDetailTask(userId: Int?): List<Int>{
        val pressedList: MutableList<Int> = ArrayList()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT $PRESSED FROM $TABLE_DETAIL_TASK WHERE $ID_USER=?", arrayOf(userId.toString()))

        val iPressed = cursor.getColumnIndex(PRESSED)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val pressed = cursor.getInt(iPressed)
            // The value was already read into pressed, so advancing before add does not skip or
            // shift any element.
            cursor.moveToNext()
            pressedList.add(pressed)
        }
        cursor.close()
        return pressedList
    }

    /**
     * Same shape as getPressedListOnDetailTask, returning the isTaskStarted flag of each of the
     * user's timer rows.
     */
    fun getIsTaskStartedListOnDetailTask(userId: Int?): List<Int>{
        val isTaskStartedList: MutableList<Int> = ArrayList()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT $IS_TASK_STARTED FROM $TABLE_DETAIL_TASK WHERE $ID_USER=?", arrayOf(userId.toString()))

        val iIsTaskStarted = cursor.getColumnIndex(IS_TASK_STARTED)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val isTaskStarted = cursor.getInt(iIsTaskStarted)
            cursor.moveToNext()
            isTaskStartedList.add(isTaskStarted)
        }
        cursor.close()
        return isTaskStartedList
    }

    /**
     * Returns the user's tasks whose completed flag is 0; completed tasks stay in the table but
     * are left out here.
     */
    fun getTaskList(userId: Int?): List<Task>{
        val taskList: MutableList<Task> = ArrayList()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM "+ TABLE_TASK+" WHERE "+ ID_USER+"=? AND "+ COMPLETED+"=0",
            arrayOf(userId.toString()))

        val iIdTask = cursor.getColumnIndex(ID_TASK)
        val iEvent = cursor.getColumnIndex(EVENT)
        val iTitle = cursor.getColumnIndex(TITLE)
        val iDateStart = cursor.getColumnIndex(DATE_START)
        val iDateFinish = cursor.getColumnIndex(DATE_FINISH)
        val iPavilion = cursor.getColumnIndex(PAVILION)
        val iLane = cursor.getColumnIndex(LANE)
        val iCustomer = cursor.getColumnIndex(CUSTOMER)
        val iCustomerInvoice = cursor.getColumnIndex(CUSTOMER_INVOICE)
        val iCustomerReference = cursor.getColumnIndex(CUSTOMER_REFERENCE)
        val iCustomerTelephone = cursor.getColumnIndex(CUSTOMER_TELEPHONE)
        val iOperator = cursor.getColumnIndex(OPERATOR)
        val iOrder = cursor.getColumnIndex(ORDER)
        val iParking = cursor.getColumnIndex(PARKING)
        val iProduct = cursor.getColumnIndex(PRODUCT)
        val iOperativeNote = cursor.getColumnIndex(OPERATIVE_NOTE)
        val iIdUser = cursor.getColumnIndex(ID_USER)
        val iCompleted = cursor.getColumnIndex(COMPLETED)
        val iState = cursor.getColumnIndex(STATE)
        val iDuration = cursor.getColumnIndex(DURATION)
        val iAddInfoRecap = cursor.getColumnIndex(ADD_INFO_RECAP)
        val iLastTimestamp = cursor.getColumnIndex(LAST_TIMESTAMP)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val idTask = cursor.getInt(iIdTask)
            val event = cursor.getString(iEvent)
            val title = cursor.getString(iTitle)
            val dateStart = cursor.getLong(iDateStart)
            val dateFinish = cursor.getLong(iDateFinish)
            // Pavilion, lane and parking are INTEGER columns but are read with getString, which
            // turns a stored integer such as 3 into the text "3".
            val pavilion = cursor.getString(iPavilion)
            val lane = cursor.getString(iLane)
            val customer = cursor.getString(iCustomer)
            val customerInvoice = cursor.getString(iCustomerInvoice)
            val customerReference = cursor.getString(iCustomerReference)
            val customerTelephone = cursor.getString(iCustomerTelephone)
            val operator = cursor.getString(iOperator)
            val order = cursor.getString(iOrder)
            val parking = cursor.getString(iParking)
            val product = cursor.getString(iProduct)
            val operativeNote = cursor.getString(iOperativeNote)
            val idUser = cursor.getInt(iIdUser)
            val completed = cursor.getInt(iCompleted)
            val state = cursor.getString(iState)
            val duration = cursor.getLong(iDuration)
            val addInfoRecap = cursor.getString(iAddInfoRecap)
            val lastTimestamp = cursor.getLong(iLastTimestamp)

            taskList.add(Task(idTask, event, title, dateStart, dateFinish, pavilion, lane, customer, customerInvoice, customerReference, customerTelephone, operator, order, parking, product, operativeNote, idUser, completed, state, duration, addInfoRecap, lastTimestamp))

            cursor.moveToNext()
        }
        cursor.close()
        return taskList
    }

    /**
     * Returns every status event recorded for one task and user, in scan order; with no events the
     * list is empty.
     */
    fun getHistorianList(taskId: Int?, idUser: Int?): List<Historian>{
        val historianList: MutableList<Historian> = ArrayList()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM "+ TABLE_HISTORIAN+" WHERE "+ ID_TASK+"=? AND "+ ID_USER+"=?",
            arrayOf(taskId.toString(), idUser.toString()))

        val iIdTask = cursor.getColumnIndex(ID_TASK)
        val iStatusTask = cursor.getColumnIndex(STATUS_TASK)
        val iTimeStamp = cursor.getColumnIndex(TIMESTAMP)
        val iIdUser = cursor.getColumnIndex(ID_USER)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val idTask = cursor.getInt(iIdTask)
            val statusTask = cursor.getString(iStatusTask)
            val timeStamp = cursor.getLong(iTimeStamp)
            val userId = cursor.getInt(iIdUser)

            historianList.add(Historian(idTask, statusTask, timeStamp, userId))

            cursor.moveToNext()
        }
        cursor.close()
        return historianList
    }

    /**
     * Returns all completion records of one user across every task, each carrying its stored
     * base64 signature text.
     */
    fun getCompletedTaskList(idUser: Int?): List<CompletedTask>{
        val completedTaskList: MutableList<CompletedTask> = ArrayList()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM "+ TABLE_COMPLETED_TASK+" WHERE "+ ID_USER+"=?",
            arrayOf(idUser.toString()))

        val iIdTask = cursor.getColumnIndex(ID_TASK)
        val iBase64Signature = cursor.getColumnIndex(BASE64_SIGNATURE)
        val iTimeStamp = cursor.getColumnIndex(TIMESTAMP)
        val iNote = cursor.getColumnIndex(NOTE)
        val iNewCustomer = cursor.getColumnIndex(NEW_CUSTOMER)
        val iIdUser = cursor.getColumnIndex(ID_USER)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val taskId = cursor.getInt(iIdTask)
            val base64Signature = cursor.getString(iBase64Signature)
            val timeStamp = cursor.getLong(iTimeStamp)
            val note = cursor.getString(iNote)
            val newCustomer = cursor.getString(iNewCustomer)
            val userId = cursor.getInt(iIdUser)

            val completedTask = CompletedTask(taskId, timeStamp, base64Signature, note, newCustomer, userId)
            completedTaskList.add(completedTask)

            cursor.moveToNext()
        }
        cursor.close()
        return completedTaskList
    }

    /**
     * Returns how many history rows were removed, 0 when none matched the task and user.
     */
    fun deleteHistorian(taskId: Int?, userId: Int?): Int{
        val db = this.writableDatabase
        return db.delete(TABLE_HISTORIAN,
            ID_TASK+"=? AND "+ID_USER+"=?",
            arrayOf(taskId.toString(),
                userId.toString())
        )
    }

    /**
     * Returns the number of completion rows deleted for the task and user.
     */
    fun deleteCompletedTask(taskId: Int?, userId: Int?): Int{
        val db = this.writableDatabase
        return db.delete(TABLE_COMPLETED_TASK,
            ID_TASK+"=? AND "+ID_USER+"=?",
            arrayOf(taskId.toString(),
                userId.toString())
        )
    }

    /**
     * Rewrites every column of the matching tasks rows from the given Task, including idTask and
     * idUser, so a Task with other ids moves the row to that new key. A null task sets every
     * column to NULL.
     */
    fun updateTask(taskId: Int?, userId: Int?, task: Task?): Boolean{
        val db = this.writableDatabase
        val contentValues = ContentValues()

        contentValues.put(ID_TASK, task?.taskId)
        contentValues.put(EVENT, task?.event)
        contentValues.put(TITLE, task?.title)
        contentValues.put(DATE_START, task?.dateStart)
        contentValues.put(DATE_FINISH, task?.dateFinish)
        contentValues.put(PAVILION, task?.pavilion)
        contentValues.put(LANE, task?.lane)
        contentValues.put(TITLE, task?.title)
        contentValues.put(CUSTOMER, task?.customer)
        contentValues.put(CUSTOMER_INVOICE, task?.customerInvoice)
        contentValues.put(CUSTOMER_REFERENCE, task?.customerReference)
        contentValues.put(CUSTOMER_TELEPHONE, task?.telephone)
        contentValues.put(OPERATOR, task?.operator)
        contentValues.put(ORDER, task?.order)
        contentValues.put(PARKING, task?.parking)
        contentValues.put(PRODUCT, task?.product)
        contentValues.put(COMPLETED, task?.completed)
        contentValues.put(OPERATIVE_NOTE, task?.operativeNote)
        contentValues.put(ID_USER, task?.idUser)
        contentValues.put(STATE, task?.state)
        contentValues.put(DURATION, task?.duration)
        contentValues.put(ADD_INFO_RECAP, task?.addInfoRecap)
        contentValues.put(LAST_TIMESTAMP, task?.lastTimestamp)

        val updated = db.update(TABLE_TASK, contentValues, "$ID_TASK = ? AND $ID_USER = ?",
            arrayOf("$taskId", "$userId"))

        // db.update returns the number of changed rows, so false means no row had this task and
        // user pair.
        return updated > 0
    }

    /**
     * Reads one task by id and user, including completed ones. As in getDetailTask, the ids are
     * concatenated into the SQL and a missing row makes the first read throw.
     */
    fun getTask(taskId: Int?, userId: Int?): Task{
        val db = this.readableDatabase
        val selectQuery = "SELECT * FROM $TABLE_TASK WHERE $ID_TASK = $taskId AND $ID_USER= $userId"
        val c = db.rawQuery(selectQuery, null)
        c.moveToFirst()

        return Task(
            c.getInt(c.getColumnIndex(ID_TASK)),
            c.getString(c.getColumnIndex(EVENT)),
            c.getString(c.getColumnIndex(TITLE)),
            c.getLong(c.getColumnIndex(DATE_START)),
            c.getLong(c.getColumnIndex(DATE_FINISH)),
            c.getString(c.getColumnIndex(PAVILION)),
            c.getString(c.getColumnIndex(LANE)),
            c.getString(c.getColumnIndex(CUSTOMER)),
            c.getString(c.getColumnIndex(CUSTOMER_INVOICE)),
            c.getString(c.getColumnIndex(CUSTOMER_REFERENCE)),
            c.getString(c.getColumnIndex(CUSTOMER_TELEPHONE)),
            c.getString(c.getColumnIndex(OPERATOR)),
            c.getString(c.getColumnIndex(ORDER)),
            c.getString(c.getColumnIndex(PARKING)),
            c.getString(c.getColumnIndex(PRODUCT)),
            c.getString(c.getColumnIndex(OPERATIVE_NOTE)),
            c.getInt(c.getColumnIndex(ID_USER)),
            c.getInt(c.getColumnIndex(COMPLETED)),
            c.getString(c.getColumnIndex(STATE)),
            c.getLong(c.getColumnIndex(DURATION)),
            c.getString(c.getColumnIndex(ADD_INFO_RECAP)),
            c.getLong(c.getColumnIndex(LAST_TIMESTAMP))
        ).also { c.close() }
    }

    /**
     * True when the tasks table holds at least one row of any user or completion state;
     * moveToFirst on an empty cursor leaves isAfterLast true, giving false.
     */
    fun areTaskOnSQLite(): Boolean{
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_TASK", null)

        cursor.moveToFirst()
        return (!cursor.isAfterLast).also { cursor.close() }
    }

}
