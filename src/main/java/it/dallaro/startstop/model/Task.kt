/*
 * Task record that is immutable except for its completion flag, with non-null ids and duration and
 * nullable descriptive fields.
 */
package it.dallaro.startstop.model

/**
 * Only completed is declared var, so callers can mark the task complete without building a new
 * one.
 */
class Task(
    val taskId: Int,
    val event: String?,
    val title: String?,
    val dateStart: Long?,
    val dateFinish: Long?,
    val pavilion: String?,
    val lane: String?,
    val customer: String?,
    val customerInvoice: String?,
    val customerReference: String?,
    val telephone: String?,
    val operator: String?,
    val order: String?,
    val parking: String?,
    val product: String?,
    val operativeNote: String?,
    val idUser: Int,
    var completed: Int,
    val state: String?,
    val duration: Long,
    val addInfoRecap: String?,
    val lastTimestamp: Long?

    )
