package world.invibe.ximera

import java.awt.Frame
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertFalse
import world.invibe.ximera.shared.net.tun.WindowsBackgroundService

/** `main` as the logon task starts it; the application it opens stays until this test JVM ends. */
class MainTest {
    @Test
    fun backgroundFlagStartsWithTheWindowHidden() {
        thread(isDaemon = true) { main(arrayOf(WindowsBackgroundService.FLAG_BACKGROUND)) }
        val deadline = System.currentTimeMillis() + 20_000
        while (Frame.getFrames().none { it.title == DesktopSingleInstance.WINDOW_TITLE }) {
            check(System.currentTimeMillis() < deadline) { "no window" }
            Thread.sleep(100)
        }
        // The window is shown or hidden by a task the event thread queues as it creates the window:
        // two turns of the event queue let that task run.
        repeat(2) { SwingUtilities.invokeAndWait {} }
        assertFalse(Frame.getFrames().single { it.title == DesktopSingleInstance.WINDOW_TITLE }.isVisible)
    }
}
