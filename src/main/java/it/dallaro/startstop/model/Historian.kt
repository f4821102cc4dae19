/*
 * Mutable event record for a task and a user, holding a type string and a timestamp behind getter
 * and setter pairs.
 */
package it.dallaro.startstop.model

/**
 * The ids default to -1, the type to null and the timestamp to 0.
 */
class Historian(taskId: Int = -1, type: String? = null, timeStamp: Long = 0, userId: Int = -1) {
    private var taskId : Int = taskId;
    private var type: String? = type;
    private var timeStamp: Long = timeStamp;
    private var userId: Int = userId;

    fun setTaskId(taskId: Int) {
        this.taskId = taskId
    }

    fun getTaskId(): Int? {
        return taskId
    }

    fun setTimeStamp(timeStamp: Long) {
        this.timeStamp = timeStamp
    }

    fun getTimeStamp(): Long {
        return timeStamp
    }

    /**
     * This setter takes only non-null text, so once a type is set it cannot be put back to null.
     */
    fun setType(type: String) {
        this.type = type
    }

    fun getType(): String? {
        return type
    }

    fun setUserId(userId: Int) {
        this.userId = userId
    }

    fun getUserId(): Int? {
        return userId
    }
}
