/*
 * Sync request payload holding a session token and a list of Data entries, both nullable and
 * replaceable.
 */
package it.dallaro.startstop.model

class Params(token: String? = null, data: ArrayList<Data>? = null) {
    private var token: String? = token;
    private var data: ArrayList<Data>? = data;

    fun setToken(token: String?) {
        this.token = token
    }

    fun setData(data: ArrayList<Data>) {
        this.data = data
    }
}
