/*
 * Mutable pair of a type label and a timestamp, defaulting to null and 0, changed only through
 * setters.
 */
package it.dallaro.startstop.model

class ListModel(type: String? = null, timeStamp: Long = 0) {
    private var type: String? = type;
    private var timeStamp: Long = timeStamp;

    fun setTimeStamp(timeStamp: Long) {
        this.timeStamp = timeStamp
    }

    fun setType(type: String) {
        this.type = type
    }
}
