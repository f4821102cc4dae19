/*
 * Wraps the sync reply; result stays null if the JSON lacks it.
 */
package it.dallaro.startstop.retrofit.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SyncResponse {

    @SerializedName("result")
    @Expose
    val result: Result? = null

}
