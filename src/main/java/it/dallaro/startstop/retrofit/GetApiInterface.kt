package it.dallaro.startstop.retrofit

import it.dallaro.startstop.controller.preferences

class GetApiInterface {

    /**
     * Read once at construction; a later preference change needs a new instance.
     */
    private val url = if(preferences.getString("URL", "") == "") GLOBAL_BASE_URL else preferences.getString("URL", "")
    /**
     * "X" becomes "X/booking_mobile/"; Retrofit needs the trailing slash.
     */
    private val baseUrl = url + "/booking_mobile/"


    //Oggetto che Possiede tutti i metodi del tipo call
    fun buildRetrofit(): ApiInterface? { //questo metodo restituisce un Api(generico).create che contiene la ApiInterface dentro di sé
        return BuildRetrofit().getRetrofit(baseUrl)?.create(ApiInterface::class.java)
    }

}
