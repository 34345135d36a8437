/*
 * Checks the announcement dialog against a local HTTP server that records each path requested and
 * returns a page with size hints. Swing state is read with onUi, and JavaFX state with onFx, which
 * runs a block on the FX thread and waits at most 10 seconds. await polls a nullable value until
 * it appears, so boolean conditions are passed through takeIf. The test opens the dialog by
 * command, checks its size, the date saved and that the main window is disabled, then tests the
 * start-up rule with the do-not-show flag on and off. The finally block restores the config and
 * the main window.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.util.UUConfig
import javafx.application.Platform
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Help > Announcements: the page of a server on loopback in a web view over the main window; at the
 * start it shows again unless "don't show again today" was ticked today.
 */
class AnnouncementDialogTest {

    /**
     * If block throws, the future is never completed and get fails with a timeout after 10 seconds
     * instead of rethrowing.
     */
    private fun <T> onFx(block: () -> T): T {
        val result = CompletableFuture<T>()
        // runLater waits while the toolkit starts: a toolkit that never starts fails the wait below
        Thread { Platform.runLater { result.complete(block()) } }.apply { isDaemon = true }.start()
        return result.get(10, TimeUnit.SECONDS)
    }

    /**
     * Returns the first showing Stage, or null when none is open.
     */
    private fun stage(): Stage? = onFx { Window.getWindows().filterIsInstance<Stage>().firstOrNull { it.isShowing } }

    /**
     * Polls every 100 ms for up to 20 seconds and returns the first non-null value; otherwise it
     * throws with "no " and the given label.
     */
    private fun <T> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            Thread.sleep(100)
        }
        error("no $what")
    }

    @Test
    fun theAnnouncementPageShowsOverTheMainWindowUntilItIsClosedAndTheStartSkipsItWhenHiddenToday() {
        // The page asks for a width of 500 and a height of 300; only the width is checked below.
        val page = "<html><body><h1>News</h1><div id='editor-dialog-width'>500</div><div id='editor-dialog-height'>300</div></body></html>"
        val requests = ArrayList<String>()
        val server = EditorFixture.loopbackServer("/") { exchange ->
            requests += exchange.requestURI.path
            exchange.responseHeaders.add("Content-Type", "text/html; charset=UTF-8")
            EditorFixture.reply(exchange, page)
        }
        server.start()
        val mainFrame = EditorFixture.appCtrl.mainFrameCtrl.mainFrame.jFrame
        try {
            onUi {
                // The dialog's URL points at the loopback server, path /news.
                UUConfig["AnnouncementDialog.url"] = "http://127.0.0.1:${server.address.port}/news"
                mainFrame.toFront()
                mainFrame.requestFocus()
            }
            EditorFixture.click("CMD_SHOW_ANNOUNCEMENT")

            // runCatching counts a failing or timed-out onFx call as not yet showing, so polling
            // continues.
            val stage = await("announcement window") { runCatching { stage() }.getOrNull() }
            // Exactly one request, to /news, must have reached the server.
            await("page") { requests.takeIf { it == listOf("/news") } }
            // the window takes the size the page asks for
            await("page size") { onFx { stage.scene.width }.takeIf { it == 500.0 } }
            assertTrue(onFx { findWebView(stage) != null })
            // Showing the dialog stores today's date under the last-opened key.
            assertEquals(AnnouncementDialog.toDateInt(), onUi { UUConfig.get<Int>(AnnouncementDialog.getLastOpenedDateKey(), 0) })
            // The main window stays disabled while the announcement window is open.
            assertFalse(onUi { mainFrame.isEnabled })

            onFx { stage.hide() }
            // Hiding the stage re-enables the main window, though not at once, so it is polled.
            await("main window enabled") { onUi { mainFrame.isEnabled }.takeIf { it } }

            onUi { UUConfig[AnnouncementDialog.getDoNotShowAgainKey()] = true }
            onUi { AnnouncementDialog.showDialogAtStart() }
            // With the do-not-show flag set and the last-opened date already today, the start
            // shows no window.
            assertNull(stage())
            onUi { UUConfig[AnnouncementDialog.getDoNotShowAgainKey()] = false }
            onUi { AnnouncementDialog.showDialogAtStart() }
            // Clearing the flag makes the start show the window again.
            await("announcement window at the start") { stage() }
            onFx { stage.hide() }
            await("main window enabled") { onUi { mainFrame.isEnabled }.takeIf { it } }
        } finally {
            // Cleanup runs even on failure: the server stops, the keys are removed and the main
            // window is enabled again.
            server.stop(0)
            onUi {
                UUConfig.remove("AnnouncementDialog.url")
                UUConfig.remove(AnnouncementDialog.getDoNotShowAgainKey())
                UUConfig.remove(AnnouncementDialog.getLastOpenedDateKey())
                mainFrame.isEnabled = true
            }
        }
    }

    private fun findWebView(stage: Stage): WebView? {
        // Depth-first search from the scene root that returns the first WebView found, or null.
        fun walk(node: javafx.scene.Node): WebView? = node as? WebView
            ?: (node as? javafx.scene.Parent)?.childrenUnmodifiable?.firstNotNullOfOrNull { walk(it) }
        return walk(stage.scene.root)
    }
}
