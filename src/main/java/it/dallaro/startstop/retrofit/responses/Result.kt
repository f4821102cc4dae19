/*
 * Gson-mapped status flag nested in the sync reply; false when absent.
 */
package it.dallaro.startstop.retrofit.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Result {

    @SerializedName("status")
    @Expose
    val status = false

}
