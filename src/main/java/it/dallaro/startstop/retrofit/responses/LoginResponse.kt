/*
 * Gson-mapped login reply carrying the uid, the CSRF token and the user's name and surname.
 */
package it.dallaro.startstop.retrofit.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LoginResponse {

    /**
     * Stays 0, not null, when the JSON omits uid.
     */
    @SerializedName("uid")
    @Expose
    val userId: Int? = 0

    @SerializedName("csrf_token")
    @Expose
    val token: String? = null

    @SerializedName("name")
    @Expose
    val name: String? = null

    @SerializedName("surname")
    @Expose
    val surname: String? = null

}
