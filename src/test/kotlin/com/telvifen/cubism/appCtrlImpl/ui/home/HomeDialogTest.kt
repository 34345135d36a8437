/*
 * Checks the home dialog against a local HTTP server that answers each content path with canned
 * JSON, a small PNG or a generated HTML page. Every LayoutKind and WebSite config key is pointed
 * at that server, so all home content is loaded from it. The test expects the announcement page to
 * be chosen first, the learning slides to be fetched and File New on the start page to close the
 * dialog and open a new model. On reopening, the first list entry must be selected. The finally
 * block resets the keys and stops the server.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home

import com.sun.net.httpserver.HttpServer
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.components
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.LayoutKind
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.WebSite
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.util.UUConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Collections
import javax.imageio.ImageIO
import javax.swing.JDialog
import javax.swing.JEditorPane
import javax.swing.JList

/** The home dialog (toolbar home button): its web pages from the content server, and the start page. */
class HomeDialogTest {

    /**
     * Only showing components are kept, so checks see the displayed page rather than hidden ones.
     */
    private fun showing(dialog: JDialog) = onUi { components(dialog).filter { it.isShowing } }

    /**
     * Opens the dialog with the home button and waits for a dialog that contains a JList.
     */
    private fun openHome(): JDialog {
        onUi { appCtrl.mainFrameCtrl.viewCtrl.openHomeDialog().getJButton().doClick() }
        return EditorFixture.awaitDialog { d -> components(d).any { it is JList<*> } }
    }

    @Test
    fun newContentIsShownFirstAndTheStartPageOpensANewModel() {
        appCtrl
        // A synchronized list, since the server's handler adds to it on its own threads while the
        // test reads it.
        val requests = Collections.synchronizedList(ArrayList<String>())
        // A blank 4 by 4 PNG, served for every .png path.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            requests += path
            // Order matters: the learning layout path also ends with layout.json, so it must be
            // tested before the general case.
            val body = when {
                path.endsWith("lastupdate.json") -> """{"Announcement":"2030-01-01T00:00:00"}""".toByteArray()
                path.endsWith("learn/en/layout.json") -> """{"Contents":[{"Type":"slider","FilePath":"slides/"}]}""".toByteArray()
                path.endsWith("layout.json") -> """{"Contents":[{"Caption":"News","FilePath":"page.html"}]}""".toByteArray()
                path.endsWith("setting.json") -> """{"Images":[{"File":"one.png","Url":""}]}""".toByteArray()
                path.endsWith(".png") -> png
                else -> "<html><body>content of $path</body></html>".toByteArray()
            }
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // One config key per LayoutKind and per WebSite value.
        val keys = LayoutKind.values().map { "HomePage.base.$it" } + WebSite.values().map { "HomePage.site.$it" }
        try {
            keys.forEach { UUConfig[it] = "http://127.0.0.1:${server.address.port}/" + it.substringAfterLast('.').lowercase() }
            val before = onUi { appCtrl.currentDoc }

            // the announcement is newer than the last visit: it is chosen and shows its page
            val dialog = openHome()
            // Waits until the page appears, then asserts the same condition so a timeout shows as
            // a failed assertion.
            EditorFixture.await { showing(dialog).filterIsInstance<JEditorPane>().any { "announcement/en/page.html" in it.text } }
            assertTrue(showing(dialog).filterIsInstance<JEditorPane>().any { "announcement/en/page.html" in it.text })
            // the learning page's slides were read from their settings
            assertTrue(requests.any { it.endsWith("learn/en/slides/one.png") }, requests.toString())

            // File: New of the start page closes the dialog and opens a new model
            onUi { find<JList<*>>(dialog).single().selectedIndex = 0 }
            // Presses the CMD_NEW button of the start page chosen above.
            EditorFixture.press(dialog, "CMD_NEW")
            // The empty UI block makes the checks below follow the work that the press queued.
            EditorFixture.onUi { }
            assertTrue(onUi { !dialog.isShowing })
            val doc = onUi { appCtrl.currentDoc }
            assertTrue(doc is CModelingDocument)
            // The current document is a new one, not the one current before the dialog opened.
            assertNotSame(before, doc)

            // seen once, the announcement is no longer chosen first: the page used last is
            val again = openHome()
            // The first list entry is selected again when the dialog reopens.
            assertEquals(0, onUi { find<JList<*>>(again).single().selectedIndex })
            onUi { HomeDialog.close() }
        } finally {
            // Every key set above is reset and the server stops, even if a check failed.
            keys.forEach { UUConfig[it] = "" }
            server.stop(0)
        }
    }
}
