/*
 * Drives the stop screen of a task: it fills the summary labels, toggles the confirm and clear
 * buttons, and switches between a drawn signature and a client picked from a spinner. The
 * top-level selectedNote is the shared state: the spinner listener writes it and createBase64
 * reads it, so the listener must be installed before the signature is encoded. The loading-spinner
 * pair dims the layout and blocks touches on the window, and each visible call needs a matching
 * invisible call to give input back.
 */
package it.dallaro.startstop.service

import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.gcacace.signaturepad.views.SignaturePad

import it.dallaro.startstop.R
import it.dallaro.startstop.model.Task
import it.dallaro.startstop.model.User

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Empty means signature mode is active; otherwise it holds the text of the chosen spinner item.
 * Being top-level, one value is shared by every StopActivityService instance.
 */
var selectedNote = ""

class StopActivityService {

    fun setFields(titleDefinition: TextView, durationValue: TextView, endService: TextView, companyDefinition: TextView, userData: TextView, user: User?, task: Task?, newCustomer: String?) {

        titleDefinition.text = task?.title
        //recuperiamo la durata del task
        durationValue.text = (TimeUnit.SECONDS.toMinutes(task?.dateFinish!! - task?.dateStart!!) ).toString() + " min."
        //creiamo una data
        val dateFormat = SimpleDateFormat("dd/MM/yyyy - HH:mm")
        // The end time shown is the device's current time when the fields are set, not dateFinish.
        endService.text = dateFormat.format(Date())

        //se newCustomer è presente, allora abbiamo selezionato il cliente
        if(newCustomer!=null)
        {
            companyDefinition.text = newCustomer
        }
        else
            companyDefinition.text = task?.customer

        // A null user or null name field prints the literal text null in this template.
        userData.text = "${user?.name} ${user?.surname}"

    }

    fun signaturePadButtonDisabled(signaturePad: SignaturePad, confirmButton: Button, clearButton: Button) {

        //se la signature è vuota, disabilito il button
        if (signaturePad.isEmpty)
        {
            confirmButton.isEnabled = false
            clearButton.isEnabled = false
            confirmButton.setBackgroundResource(R.drawable.disabled_task)
            clearButton.setBackgroundResource(R.drawable.disabled_task)
        }
        else
        {
            confirmButton.isEnabled = true
            clearButton.isEnabled = true
            confirmButton.setBackgroundResource(R.drawable.white_button)
            clearButton.setBackgroundResource(R.drawable.white_button)
        }

    }

    fun itemSelectedListener(signaturePad: SignaturePad, clientMenu: Spinner, confirmButton: Button, clearButton: Button)
    {
        //listener del menù clienti: se è stato selezionato un cliente, allora disabilito la firma
        clientMenu.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>?)
            {

            }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
            {

                // Position 0 is the signature entry: drawing is re-enabled, both buttons stay
                // disabled until signaturePadButtonDisabled is called with a non-empty pad, and
                // selectedNote is reset so createBase64 encodes the pad again.
                if (position == 0) //se selezioniamo l'area firma
                {
                    confirmButton.isEnabled = false
                    clearButton.isEnabled = false
                    signaturePad.setEnabled(true)
                    signaturePad.alpha = 1f
                    confirmButton.setBackgroundResource(R.drawable.disabled_task)
                    clearButton.setBackgroundResource(R.drawable.disabled_task)
                    selectedNote = ""
                }
                else //se selezioniamo un client
                {
                    // Any other position is a client: the pad is wiped and locked at 60% opacity,
                    // and the buttons are enabled because confirming no longer needs a signature.
                    signaturePad.clear()
                    confirmButton.isEnabled = true
                    clearButton.isEnabled = true
                    signaturePad.setEnabled(false)
                    signaturePad.alpha = 0.6f
                    confirmButton.setBackgroundResource(R.drawable.white_button)
                    clearButton.setBackgroundResource(R.drawable.white_button)
                    // The item's toString becomes the note, which makes createBase64 return an
                    // empty string.
                    selectedNote = clientMenu.getItemAtPosition(position).toString()
                }
            }
        }

    }

    fun setLoadingSpinnerVisible(loadingSpinner: ProgressBar, window: Window, layoutStopActivity: ConstraintLayout)
    {
        loadingSpinner.visibility = View.VISIBLE
        layoutStopActivity.alpha = 0.4f
        // Passing FLAG_NOT_TOUCHABLE as both value and mask makes the window ignore all touches
        // until setLoadingSpinnerInvisible clears it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun setLoadingSpinnerInvisible(loadingSpinner: ProgressBar, window: Window, layoutStopActivity: ConstraintLayout)
    {
        // INVISIBLE keeps the spinner's layout space, so nothing shifts when it hides.
        loadingSpinner.visibility = View.INVISIBLE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        layoutStopActivity.alpha = 1f
    }

    fun createBase64(signaturePad: SignaturePad):String {

        var base64 = ""
        //solo se non abbiamo selezionato una nota, allora inviamo la firma
        if(selectedNote =="") {

            val signature_bitmap = signaturePad.signatureBitmap
            val outputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 does not change the output.
            signature_bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            val byteArray: ByteArray = outputStream.toByteArray()

            //creiamo il base64
            base64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
        }

        // Returns the empty string when a client note is selected, so callers get either a
        // signature or a note, never both.
        return base64

    }
}
