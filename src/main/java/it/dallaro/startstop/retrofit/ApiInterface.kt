package it.dallaro.startstop.retrofit

import it.dallaro.startstop.model.JsonArray
import it.dallaro.startstop.retrofit.responses.CompleteResponse
import it.dallaro.startstop.retrofit.responses.LoginResponse
import it.dallaro.startstop.retrofit.responses.SyncResponse
import it.dallaro.startstop.retrofit.responses.TaskListResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Fallback base URL, used only when the stored URL preference is empty.
 */
var GLOBAL_BASE_URL : String = ""

/**
 * Every method returns an unexecuted Call, which the caller must execute or enqueue. Retrofit
 * leaves out a header or form field whose value is null, so a null session id sends no Cookie at
 * all.
 */
interface ApiInterface {

    //Qui inviamo una POST
    @FormUrlEncoded //implementa che i campi contenuti nella call vengano codificati in formato x-www-form-urlencoded
    @POST("login") // permette di aggiungere a BASE_URL una parte fissa: dice a Retrofit di inviare i dati della call al server passando come parametro "login" 
    //logicamente, trasforma l'url in G_B_U + /booking_mobile/ + login
    fun loginPost(@Field("email")email: String?,
                  @Field("password") password: String?
    ):Call<LoginResponse> // E' necessario definire il tipo dei campi parametri

    //Qui richiediamo senza porre dati sulla Call mediante GET
    @GET("task_list") //specifichiamo che questo è un metodo GET, e poi: metodo task_list
    fun taskListGet(@Header("Cookie") sessionId: String?): Call<List<TaskListResponse>> //specifico che è una lista del tipo di oggetto TaskListResponse


    //Sorta di copia del precedente
    @FormUrlEncoded
    @POST("complete")
    fun completePost(@Header("Cookie") sessionId: String?,
                     @Field("csrf_token") token: String?,
                     @Field("signature") signature: String?,
                     @Field("note") note: String?,
                     @Field("tid") idTask: Int?,
                     @Field("timestamp") timestamp: Long?,
                     @Field("customer_sign") customerSign: String?
    ): Call<CompleteResponse>


    @Headers("Content-Type: application/json") //il corpo della richiesta è in formato json
    @POST("sync")
    fun syncPost(@Header("Cookie") sessionId: String?,
                 @Body params: JsonArray?
    ): Call<SyncResponse>
}
