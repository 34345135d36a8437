/*
 * Shows an announcement web page in a JavaFX window on top of the Swing main window. At start-up
 * it is skipped for the rest of any day on which it was opened with the box ticked. The object
 * holds the shared stage: the first showDialog launches the JavaFX application on its own thread,
 * and later calls only re-show that stage. AnnouncementDialogApp.start builds the scene, records
 * today's date, and queues creation of the web view and then the page load on the FX thread, in
 * that order. Load-state listeners resize the window to sizes the page declares and show an error
 * pane on failure. Once the first page has loaded, later loads are cancelled and the first http(s)
 * URL in the load message opens in the system browser.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.graphics.BufferedImageConverter
import com.telvifen.util.BrowserLauncher
import com.telvifen.util.DebugUtil
import com.telvifen.util.FontFactory
import com.telvifen.util.GuiUtils
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.log.LogHelper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javafx.application.Application
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.concurrent.Worker
import javafx.embed.swing.SwingFXUtils
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.CheckBox
import javafx.scene.control.ProgressBar
import javafx.scene.image.WritableImage
import javafx.scene.input.KeyCode
import javafx.scene.layout.BorderPane
import javafx.scene.layout.FlowPane
import javafx.scene.text.Font
import javafx.scene.web.WebEngine
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.WindowEvent
import netscape.javascript.JSObject
import org.apache.logging.log4j.Level

object AnnouncementDialog {

    /**
     * Config keys: the first stores the checkbox state, the second the yyyyMMdd int of the last
     * day the dialog was started; both are read in showDialogAtStart.
     */
    private val DO_NOT_SHOW_AGAIN_KEY = "AnnouncementDialog_DoNotShowAgainToday"
    private val LAST_OPENED_DATE_KEY = "AnnouncementDialog_LastOpenedDate"

    /**
     * Set by start once the JavaFX application runs; while it is non-null, showDialog re-shows
     * this stage instead of launching again.
     */
    private var dialogStage: Stage? = null

    fun setDialogStage(stage: Stage?) {
        this.dialogStage = stage
    }

    fun getDoNotShowAgainKey(): String {
        return DO_NOT_SHOW_AGAIN_KEY
    }

    fun getLastOpenedDateKey(): String {
        return LAST_OPENED_DATE_KEY
    }

    /**
     * Formats the time as yyyyMMdd digits and parses them, so each calendar day maps to one
     * eight-digit int that is equal only within that day.
     */
    fun toDateInt(time: LocalDateTime = LocalDateTime.now()): Int {
        val current = DateTimeFormatter.ofPattern("yyyyMMdd").format(time)
        return Integer.parseInt(current)
    }

    /**
     * At the start: shown when its page is set, unless it was opened today with "don't show again
     * today" ticked.
     */
    fun showDialogAtStart() {
        // Both conditions are needed: a box ticked on an earlier day no longer hides the dialog,
        // because the stored date differs; an unset date defaults to 0, which never matches.
        val hiddenToday = UUConfig.get(getDoNotShowAgainKey(), false) && UUConfig.get<Int>(getLastOpenedDateKey(), 0) == toDateInt()
        // An empty announcement URL means there is nothing to show.
        if (AppContext.Urls.getAnnouncementUrl().isNotEmpty() && !hiddenToday) showDialog()
    }

    fun showDialog() {
        if (dialogStage == null) {
            // START APP
            object : Thread() {
                override fun run() {
                    // Keep the JavaFX runtime running after the dialog is closed.
                    Platform.setImplicitExit(false)
                    Application.launch(AnnouncementDialog.AnnouncementDialogApp::class.java)
                }
            }.start()

        } else {
            // Stage methods must run on the FX thread, hence runLater.
            Platform.runLater(Runnable { bringStageToFront() })
        }
    }

    private fun bringStageToFront() {
        dialogStage?.show()
        dialogStage?.requestFocus()
    }

    class AnnouncementDialogApp: Application() {

        /**
         * Set by initWebView; the load and listener code dereference it with !!, so it must be set
         * before any page load starts.
         */
        var webEngine: WebEngine? = null

        private val progressBar = ProgressBar()
        private val rootPane = BorderPane()

        private var started = false

        /**
         * Reset before each load and set on success; it gates the call to cancelAndOpenUrl.
         */
        private var pageLoaded = false
        /**
         * Becomes true on the first cancelAndOpenUrl and from then on stops progress bar updates.
         */
        private var urlHandled = false

        /**
         * Called with the engine after a successful load; set in start, read by the state
         * listener.
         */
        var onEngineReady: ((WebEngine) -> Unit)? = null
            private set

        override fun start(stage: Stage?) {
            if (stage == null)
                return
            buildScene(stage)
            setDialogStage(stage)
            setStarted(true)

            // Reads the wanted content size from elements with ids editor-dialog-width and
            // editor-dialog-height, falling back to 1024 by 768; text that is not an integer makes
            // parseInt throw. The offsets add the window chrome and bottom panel, so a 900 wide
            // page with a widthOffset of 16 gives a 916 wide stage.
            onEngineReady = {engine ->
                val jsObject = engine.document!! as JSObject
                var width: Int = 0
                var height: Int = 0

                Platform.runLater {
                    width = Integer.parseInt(
                            (jsObject.eval("var wObj = document.getElementById('editor-dialog-width'); if(wObj) { wObj.innerText } else { 1024 } ;")).toString())

                    height = Integer.parseInt(
                            (jsObject.eval("var hObj = document.getElementById('editor-dialog-height'); if(hObj) { hObj.innerText } else { 768 } ;")).toString())

                    Platform.runLater {
                        stage.width = width + widthOffset
                        stage.height = height + heightOffset
                        stage.centerOnScreen()
                    }
                }
            }

            stage.title = Messages.instance.translate("CUB3-2657")
            stage.isResizable = false
            // Escape hides the stage rather than closing it, so the onHiding handler re-enables
            // the main frame and the stage can be shown again.
            stage.scene?.setOnKeyPressed { evt ->
                if (evt.code == KeyCode.ESCAPE) {
                    stage.hide()
                }
            }

            // The icon is set only on Windows; any failure is printed and the default icon stays.
            if (ResourceUtils.isWindows) {
                try {
                    val image = CEMainFrameCtrl.getIconImage()
                    val writableImage = WritableImage(image.width, image.height)
                    SwingFXUtils.toFXImage(BufferedImageConverter.toBufferedImage(image.jImage), writableImage)
                    stage.icons.addAll(writableImage)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
            }

            // Keeps the Swing main frame and its menu bar disabled while the stage is shown, so
            // the dialog acts as modal.
            stage.setOnShown { windowEvent ->
                disableMainFrame(windowEvent)
            }

            stage.setOnHiding { windowEvent ->
                enableMainFrame(windowEvent)
            }

            // installWebView and loadUrl only queue work on the FX thread; runLater runs runnables
            // in posting order, so the web view and engine exist before the load dereferences
            // webEngine.
            installWebView()

            // Recorded on every start, so the same-day check in showDialogAtStart refers to this
            // run.
            UUConfig.set(getLastOpenedDateKey(), toDateInt())

            loadUrl(AppContext.Urls.getAnnouncementUrl())

            stage.show()

            // Measured after show, when the stage has its real size; the gap between stage and
            // center pane covers decorations plus the bottom panel, and onEngineReady adds it to
            // the page's size.
            widthOffset = stage.width - rootPane.width
            heightOffset = stage.height - rootPane.height
        }

        fun isStarted(): Boolean {
            return started
        }

        private fun setStarted(started: Boolean) {
            this.started = started
        }

        fun buildScene(stage: Stage?) {
            progressBar.setPrefSize(150.0, 18.0)

            val bottomPanel = BorderPane()
            BorderPane.setMargin(bottomPanel, Insets(5.0, 5.0, 5.0, 5.0))

            val cbDoNotOpenAgain = CheckBox(Messages.instance.translate("CUB3-2658"))
            // An unset key counts as unticked.
            cbDoNotOpenAgain.isSelected = UUConfig.get(AnnouncementDialog.getDoNotShowAgainKey()) ?: false
            cbDoNotOpenAgain.setOnAction { evt -> onDoNotShowAgainChanged(cbDoNotOpenAgain, evt) }
            bottomPanel.left = cbDoNotOpenAgain
            bottomPanel.right = progressBar

            val main = BorderPane()
            main.center = rootPane
            main.bottom = bottomPanel
            // The scene starts at 700 by 840; onEngineReady later resizes the stage.
            stage?.scene = Scene(main, 700.0, 840.0)
        }

        private var widthOffset: Double = 0.0

        private var heightOffset: Double = 0.0

        private fun installWebView() {
            Platform.runLater { initWebView(this) }
        }

        private fun loadUrl(url: String) {
            Platform.runLater { loadUrlInEngine(this, url) }
        }

        private fun normalizeUrl(url: String): String? {
            try {
                return java.net.URL(url).toExternalForm()
            } catch (ex: java.net.MalformedURLException) {
                return null
            }
        }

        private fun disableMainFrame(windowEvent: WindowEvent) {
            // let runs even on null, so this logs a warning when no active frame or menu bar is
            // found; the disabling below then does nothing if there is no frame.
            GuiUtils.getActiveCFrame()?.jFrame?.jMenuBar.let {
                if (it == null)
                    LogHelper.instance.log("Could not disable mainframe.", Level.WARN, DebugUtil.developerMode, AnnouncementDialog::class.java.name)
            }

            GuiUtils.getActiveCFrame()?.jFrame?.apply {
                isEnabled = false
                val menuBar: javax.swing.JMenuBar? = jMenuBar
                if (menuBar != null) {
                    menuBar.isEnabled = false
                    // updateUI repaints the menu bar so its disabled state shows.
                    menuBar.updateUI()
                }
            }
        }

        private fun enableMainFrame(windowEvent: WindowEvent) {
            // While this stage has the focus no Swing window is active, so the main frame is
            // looked up as such (the active one, else the top one).
            GuiUtils.getMainCFrame()?.jFrame?.jMenuBar.let {
                if (it == null)
                    LogHelper.instance.log("Could not enable mainframe.", Level.WARN, DebugUtil.developerMode, AnnouncementDialog::class.java.name)
            }

            GuiUtils.getMainCFrame()?.jFrame?.apply {
                isEnabled = true
                val menuBar: javax.swing.JMenuBar? = jMenuBar
                if (menuBar != null) {
                    menuBar.isEnabled = true
                    menuBar.updateUI()
                }
                // Gives focus back to the main frame after the dialog hides.
                requestFocus()

            }
        }

        private fun onDoNotShowAgainChanged(checkBox: CheckBox, evt: ActionEvent) {
            // Saves the tick at once, so it holds however the dialog is later hidden.
            UUConfig.set(AnnouncementDialog.getDoNotShowAgainKey(), checkBox.isSelected)
        }

        private fun initWebView(app: AnnouncementDialog.AnnouncementDialogApp) {
            val wv = WebView()

            // workDone is -1 while unknown, which a ProgressBar shows as indeterminate; updates
            // stop once urlHandled is set.
            wv.engine.loadWorker.workDoneProperty().addListener(ChangeListener<Number> {
                _, _, newValue ->
                Platform.runLater {
                    if (!app.urlHandled)
                        app.progressBar.progress = newValue.toDouble()
                }
            })

            // The listener ignores its arguments and rereads the engine's current state.
            wv.engine.loadWorker.stateProperty().addListener(ChangeListener<Worker.State> { _, _, _ ->
                if (app.webEngine!!.loadWorker.state == Worker.State.SUCCEEDED) {
                    app.pageLoaded = true
                    // onEngineReady runs on a later pulse, after pageLoaded is set.
                    Platform.runLater {
                        if (app.onEngineReady != null) {
                            app.onEngineReady!!.invoke(app.webEngine!!)
                        }
                    }
                }

                // On failure the web view is replaced by a grey pane with a translated message.
                if (app.webEngine!!.loadWorker.state == Worker.State.FAILED) {
                    Platform.runLater {
                        val errorText = javafx.scene.text.Text()
                        errorText.text = Messages.instance.translate("CUB3-2656")
                        errorText.font = Font(FontFactory.dialogFont(32).jFont.fontName, 32.0)
                        val pane = FlowPane()
                        pane.style = "-fx-background-color: #dddddd;"
                        pane.alignment = Pos.CENTER
                        pane.children.add(errorText)
                        app.rootPane.center = pane
                    }
                }

                // Runs on every state change, so once the first page has loaded, the next change,
                // including that success itself, goes to cancelAndOpenUrl.
                Platform.runLater {
                    if (app.isStarted() && app.pageLoaded)
                        cancelAndOpenUrl(app)
                }
            })

            app.rootPane.center = wv
            app.webEngine = wv.engine
        }

        private fun loadUrlInEngine(app: AnnouncementDialog.AnnouncementDialogApp, s: String) {
            val url = app.normalizeUrl(s) ?: app.normalizeUrl("http://" + s)

            app.pageLoaded = false
            app.webEngine!!.load(url)
        }

        private fun extractUrls(fullMessage: String): List<String> {
            return Regex("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+", RegexOption.IGNORE_CASE)
                    .findAll(fullMessage)
                    .map({res -> res.value})
                    .toList()
        }

        private fun cancelAndOpenUrl(app: AnnouncementDialog.AnnouncementDialogApp) {
            // Set before the early return, so after the first call progress updates stop even when
            // no URL is found.
            app.urlHandled = true
            // Only the first http or https URL in the load worker's status message is used.
            val trimmedMessage = app.webEngine!!.loadWorker.message.trim()
            val url = extractUrls(trimmedMessage).firstOrNull() ?: return

            if (url.contains("http://") || url.contains("https://")) {
                // Cancelling keeps the embedded view on the announcement page; the link opens in
                // the system browser instead, and failures there are only printed.
                app.webEngine!!.loadWorker.cancel()

                try {
                    BrowserLauncher.open(java.net.URL(url))
                } catch (ex: java.net.MalformedURLException) {
                    ex.printStackTrace()
                } catch (ex: java.net.URISyntaxException) {
                    ex.printStackTrace()
                } catch (ex: java.io.IOException) {
                    ex.printStackTrace()
                }
            }
        }

    }
}
