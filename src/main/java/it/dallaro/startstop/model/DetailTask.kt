/*
 * Immutable holder of a task's timer state, with flags as nullable Int values and times as
 * nullable Long values.
 */
package it.dallaro.startstop.model

class DetailTask(

    val pressed : Int?,

    val isTaskStarted: Int?,

    val timeIsRunning : Int?,

    val userId: Int?,

    val taskId: Int?,

    val startTime: Long?,

    val lastStartTime : Long?,

    val currentDuration: Long?,

    val synchronized: Int?,

    val startDuration : Long?


) {

}
