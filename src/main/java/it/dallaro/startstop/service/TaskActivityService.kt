/*
 * Fills the task detail screen from a Task and can dim and lock that screen. setFields converts
 * the second-based timestamps into a date and a start–end hour range, writes every label, and
 * shows the notes block and info button only when their texts are non-empty. setScreenUntouchable
 * and setScreenTouchable must be called as a pair, since the first blocks all touches on the
 * window and only the second lifts that.
 */
package it.dallaro.startstop.service

import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import it.dallaro.startstop.model.Task

import java.text.SimpleDateFormat
import java.util.Date

class TaskActivityService {

    fun setFields(task: Task?, title: TextView, subtitle: TextView, date: TextView, hour: TextView, customer: TextView, customerInvoice: TextView, customerReference: TextView, customerTelephone: TextView, operator: TextView, order: TextView, product: TextView, noteName: TextView, nota: TextView, info: ImageButton)
    {

        //conversione date
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        var netDate = ""
        if (task?.dateStart != null) {
            // Timestamps are in seconds, so they are multiplied by 1000 for Date: 3600 becomes
            // 3600000 ms, one hour after the epoch.
            netDate = sdf.format(Date(task?.dateStart!! * 1000))
        }
        //conversione orari
        val shf = SimpleDateFormat("HH:mm")
        var startHour = ""
        if(task?.dateFinish !=null) {
            startHour = shf.format(Date(task?.dateStart!! * 1000))
        }
        // With no dateFinish both hours stay empty and the hour label reads just " - ".
        var endHour = ""
        if(task?.dateFinish !=null) {
            endHour = shf.format(Date(task?.dateFinish!! * 1000))
        }

        //setto i dati
        title.text = task?.event
        // lane and parking are joined with no separator, and any null field is printed as the text
        // null.
        subtitle.text = "PAD. ${task?.pavilion} - ${task?.lane}${task?.parking}"
        date.text = netDate //formattata
        hour.text = startHour + " - " + endHour //formattata
        customer.text = task?.customer
        customerInvoice.text = task?.customerInvoice
        customerReference.text = task?.customerReference
        customerTelephone.text = task?.telephone
        operator.text = task?.operator
        order.text = task?.order
        product.text = "Muletto: ${task?.product}"

        //se ci sono note si vede la sezione
        if((task?.operativeNote!= null) && (task?.operativeNote !="")) {
            nota.visibility = View.VISIBLE
            noteName.visibility = View.VISIBLE
            noteName.text = task.operativeNote
        }
        //altrimenti nascondiamo il testo
        else{
            // INVISIBLE keeps the space of the note views, unlike the info button below, which
            // uses GONE and gives its space back.
            nota.visibility = View.INVISIBLE
            noteName.visibility = View.INVISIBLE
        }

        //se ci sono informazioni aggiuntive si vede il bottone
        if((task?.addInfoRecap != null) && (task.addInfoRecap !=""))
            info.visibility = View.VISIBLE
        else
            info.visibility = View.GONE

    }

    fun setScreenUntouchable(window: Window, layoutTaskActivity : ConstraintLayout)
    {
        // The layout is dimmed to 40% as a visual cue that input is blocked.
        layoutTaskActivity.alpha = 0.4f
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun setScreenTouchable(window: Window, layoutTaskActivity : ConstraintLayout)
    {
        layoutTaskActivity.alpha = 1f
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

}
