/*
 * Gson-mapped complete reply whose status stays false unless the JSON says true.
 */
package it.dallaro.startstop.retrofit.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CompleteResponse {

    @SerializedName("status")
    @Expose
    val status = false

}
