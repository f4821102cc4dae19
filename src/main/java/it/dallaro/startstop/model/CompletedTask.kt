/*
 * Immutable record of a finished task: timestamp required, other fields nullable.
 */
package it.dallaro.startstop.model

class CompletedTask(val taskId: Int?, val timeStamp: Long, val base64Signature: String?, val note:String?, val newCustomer : String?, val userId: Int?)
