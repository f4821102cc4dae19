package it.dallaro.startstop.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tells the screen in front whether the device is connected on every connectivity broadcast.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        connectivityReceiverListener?.onNetworkConnectionChanged(CommonService().isDeviceConnected(context))
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}
