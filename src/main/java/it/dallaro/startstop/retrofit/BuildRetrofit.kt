package it.dallaro.startstop.retrofit

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BuildRetrofit {

    /**
     * Null when baseUrl is not a valid http(s) address. Callbacks run on the main looper, as
     * Retrofit does by itself on a device.
     */
    fun getRetrofit(baseUrl: String): Retrofit? {
        return try {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
