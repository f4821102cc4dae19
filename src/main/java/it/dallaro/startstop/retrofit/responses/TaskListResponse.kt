/*
 * Gson maps one task record from the task list JSON into this class, with the JSON key for each
 * field given in its SerializedName. Numeric fields fall back to 0 and text fields to null when a
 * key is missing. Customer telephone and reference are private and read only through their
 * getters. State is the one field that can change after parsing, through setState.
 */
package it.dallaro.startstop.retrofit.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TaskListResponse {

    @SerializedName("id")
    @Expose
    val taskId: Int = 0

    @SerializedName("name")
    @Expose
    val title: String? = null

    @SerializedName("customer_tel")
    @Expose
    private val customerTelephone: String? = null

    @SerializedName("customer_ref")
    @Expose
    private val customerReference: String? = null

    @SerializedName("customer")
    @Expose
    val customer: String? = null

    @SerializedName("pavilion")
    @Expose
    val pavilion: String? = null

    @SerializedName("aisle")
    @Expose
    val aisle: String? = null

    @SerializedName("place")
    @Expose
    val place: String? = null

    @SerializedName("order")
    @Expose
    val order: String? = null

    @SerializedName("customer_inv")
    @Expose
    val customerInvoice: String? = null

    @SerializedName("product")
    @Expose
    val product: String? = null

    @SerializedName("operator")
    @Expose
    val operator: String? = null

    @SerializedName("add_info_recap")
    @Expose
    val addInfoRecap: String? = null

    @SerializedName("event")
    @Expose
    val event: String? = null

    /**
     * start, end, last_timestamp and duration are Longs that stay 0 when missing, so a 0 cannot be
     * told apart from an absent value.
     */
    @SerializedName("start")
    @Expose
    val start: Long = 0

    @SerializedName("end")
    @Expose
    val end: Long = 0

    @SerializedName("last_timestamp")
    @Expose
    val lastTimestamp: Long = 0

    @SerializedName("duration")
    @Expose
    val duration: Long = 0

    @SerializedName("operative_note")
    @Expose
    val operativeNote: String? = null

    /**
     * A var, so a caller can overwrite the state received from the server.
     */
    @SerializedName("state")
    @Expose
    private var state: String? = null

    fun getCustomerRef(): String? {
        return customerReference
    }

    fun getCustomerTel(): String? {
        return customerTelephone
    }

    fun setState(state: String) {
        this.state = state
    }

    fun getState(): String? {
        return state
    }
}
