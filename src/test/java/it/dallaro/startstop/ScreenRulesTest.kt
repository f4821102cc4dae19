/*
 * Checks three screen rules. The signature PNG depends on the top-level selectedNote. Login shows
 * an unreachable-server message for a closed port and for a malformed address. A reopened
 * TaskActivity restores the play button and the running task id. The last test runs against the
 * stub BookingServer.
 */
package it.dallaro.startstop

import android.widget.Button
import android.widget.FrameLayout
import com.github.gcacace.signaturepad.views.SignaturePad
import it.dallaro.startstop.controller.TaskActivity
import it.dallaro.startstop.service.CommonService
import it.dallaro.startstop.service.StopActivityService
import it.dallaro.startstop.service.selectedNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BookingServer
import java.net.ServerSocket
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {

    @Test
    fun signatureIsAPngOnlyWhileNoReasonIsChosen() {
        // The pad gets a parent and a 200 by 100 layout so the stroke drawn by sign lands inside
        // it.
        val pad = SignaturePad(RuntimeEnvironment.getApplication(), null)
        FrameLayout(RuntimeEnvironment.getApplication()).addView(pad)
        pad.layout(0, 0, 200, 100)
        sign(pad)
        selectedNote = ""
        // Bytes 1 to 3 of a PNG signature spell PNG.
        val png = Base64.getMimeDecoder().decode(StopActivityService().createBase64(pad))
        assertEquals("PNG", String(png, 1, 3))
        // Once a reason is chosen, createBase64 returns an empty string instead of an image.
        selectedNote = "Cliente assente"
        assertEquals("", StopActivityService().createBase64(pad))
        // selectedNote is a top-level variable that outlives the test, so it is reset.
        selectedNote = ""
    }

    @Test
    fun loginSaysWhenTheServerCantBeReached() {
        // The socket closes when use ends, leaving a free port that refuses connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(logIn("http://127.0.0.1:$closedPort", expectNext = false))
        assertEquals("Server non raggiungibile", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // A malformed address gives the same message as a closed port.
        assertNull(logIn("not an address", expectNext = false))
        assertEquals("Server non raggiungibile", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reopenedTaskResumesRunningOrPaused() {
        val server = BookingServer()
        val list = openList(logIn(server.start())!!)
        val task = openTask(list, 0)
        // The task is started and the screen left.
        task.findViewById<Button>(R.id.tempPlayButton).performClick()
        task.onBackPressed()

        // A new screen built from the same intent shows Pausa, and task 101 is stored as running.
        val running = Robolectric.buildActivity(TaskActivity::class.java, task.intent).setup().get()
        assertEquals("Pausa", running.findViewById<Button>(R.id.playButton).text)
        assertEquals(101, CommonService().getRunningTaskID())
        // Pausing and leaving makes the next screen show Riprendi and clears the running task id.
        running.findViewById<Button>(R.id.playButton).performClick()
        running.onBackPressed()

        val paused = Robolectric.buildActivity(TaskActivity::class.java, task.intent).setup().get()
        assertEquals("Riprendi", paused.findViewById<Button>(R.id.playButton).text)
        assertEquals(-1, CommonService().getRunningTaskID())
        server.stop()
    }
}
