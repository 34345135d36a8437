/*
 * Embedded JavaFX browser: start builds a vertical layout of address bar, content area and status
 * bar, then queues WebView creation and the first load on the FX thread. Queued tasks run in
 * order, so setupWebView sets webEngine before loadUrl uses it. Engine listeners mirror status
 * text, current location and load progress into the label, address field and progress bar, and a
 * failed load swaps the view for a message panel that the next navigation removes.
 */
package com.telvifen.util.browser

import com.telvifen.serialize.DontObfuscate
import java.net.MalformedURLException
import java.net.URL
import javafx.application.Application
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextField
import javafx.scene.layout.FlowPane
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.scene.text.Text
import javafx.scene.web.WebEngine
import javafx.scene.web.WebEvent
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.WindowEvent
import app.text.Messages

/**
 * 内蔵ブラウザ
 */
open class BrowserApp : Application() {
    private val root: VBox = VBox()

    /**
     * 領域：コンテンツ
     */
    val contentBox: VBox = VBox()

    /**
     * 領域コンポーネント：ステータスラベル。
     */
    val statusLabel: Label = Label()

    /**
     * ボタン「移動」
     */
    private val goButton: Button = Button("移動")

    /**
     * 入力欄：アドレスバー
     */
    val urlField: TextField = TextField()

    /**
     * プログレスバー
     */
    val progressBar: ProgressBar = ProgressBar(0.0)

    /**
     * 領域コンポーネント
     */
    private val urlBar: VBox = VBox()

    /**
     * 領域コンポーネント：ステータスバー
     */
    private val statusBar: VBox = VBox()

    /**
     * Web エンジン
     */
    var webEngine: WebEngine? = null
        /**
         * Set only by setupWebView; loadUrl dereferences it with !!, so navigate needs initWebView
         * to have been queued first.
         */
        private set

    /**
     * Kept outside contentBox so loadUrl can put it back after a failure panel replaced it.
     */
    private var shownWebView: WebView? = null

    /**
     * シーングラフを構築する。
     */
    open fun buildScene(window: Stage?) {
        // The button and Enter in the address field both navigate to the field's current text.
        goButton.setOnAction { this.onGoClicked(it) }
        urlField.setOnAction { this.onUrlSubmitted(it) }
        progressBar.setPrefSize(150.0, 18.0)

        urlBar.children.add(urlField)
        urlBar.children.add(goButton)

        statusBar.children.add(statusLabel)
        statusBar.children.add(progressBar)

        root.children.add(urlBar)
        root.children.add(contentBox)
        root.children.add(statusBar)

        // Without a window the tree is built but never attached to a Scene.
        if (window != null) {
            window.scene = Scene(root, 1024.0, 750.0)
        }
    }

    open fun initWebView() {
        // runLater defers to the FX application thread, where the WebView must be created.
        Platform.runLater {
            setupWebView()
        }
    }

    open fun navigate(url: String) {
        Platform.runLater {
            loadUrl(url)
        }
    }

    /**
     * Returns null when URL rejects the text, e.g. "example.org" has no protocol.
     */
    fun normalizeUrl(url: String): String? {
        try {
            return URL(url).toExternalForm()
        } catch (e: MalformedURLException) {
            return null
        }
    }


    override fun start(window: Stage?) {
        // 初期化
        buildScene(window = window)

        initWebView()

        // Queued after initWebView, so the engine exists when this page loads.
        navigate("https://manual.example/editor/top/?locale=ja")

        window?.let {
            // Escape only hides the window; setOnCloseRequest below handles a close requested by
            // the window system.
            it.scene?.setOnKeyPressed { e ->
                if (e.code == javafx.scene.input.KeyCode.ESCAPE) {
                    it.hide()
                }
            }

            it.setOnCloseRequest { this.onCloseRequest(it) }
        }

        window?.show()
    }

    private fun onGoClicked(event: ActionEvent) {
        val string = urlField.text
        navigate(string)
    }

    private fun onUrlSubmitted(event: ActionEvent) {
        val url = urlField.text
        navigate(url)
    }

    private fun setupWebView() {
        @DontObfuscate
        class OnStatusChangedHandler : EventHandler<WebEvent<String>> {
            override fun handle(event: WebEvent<String>?) {
                // The label update is marshalled to the FX thread; the event is assumed non-null.
                Platform.runLater({
                    statusLabel.text = event!!.getData()
                })
            }
        }

        @DontObfuscate
        class LocationPropertyListener : ChangeListener<String> {
            override fun changed(observable: ObservableValue<out String>, oldValue: String?, newValue: String) {
                Platform.runLater {
                    urlField.text = newValue
                }
            }
        }

        @DontObfuscate
        class WorkDonePropertyListener : ChangeListener<Number> {
            override fun changed(observableValue: ObservableValue<out Number>, oldValue: Number, newValue: Number) {
                Platform.runLater(
                    Runnable {
                        progressBar.progress = newValue.toDouble()
                    }
                )
            }
        }

        @DontObfuscate
        class StatePropertyListener : ChangeListener<Worker.State> {
            override fun changed(
                observable: ObservableValue<out Worker.State>,
                oldValue: Worker.State,
                newValue: Worker.State
            ) {
                // Only the FAILED state acts; loading, success and other transitions leave the
                // view as it is.
                if (webEngine!!.loadWorker.state === Worker.State.FAILED) {
                    Platform.runLater {
                        // 読み込み失敗のメッセージを表示する
                        val s = Text()
                        // Message text is resolved through Messages by key, shown in 32-point
                        // serif on a grey centred panel.
                        s.text = Messages.translate("COR3-0334")
                        s.font = Font.font("Serif", 32.0)

                        val grid = FlowPane()
                        grid.style = "-fx-background-color: #dddddd;"
                        grid.alignment = Pos.CENTER
                        grid.children.add(s)
                        // The failure message replaces the WebView in contentBox. A later navigate
                        // puts the view back before loading into the held engine.
                        contentBox.children.clear()
                        contentBox.children.add(grid)
                    }
                }
            }
        }

        val webView = WebView()

        // Listeners are attached before the view is shown, so the first load's status, location
        // and progress are all captured.
        webView.engine.onStatusChanged = OnStatusChangedHandler()

        webView.engine
            .locationProperty()
            .addListener(LocationPropertyListener())

        webView.engine
            .loadWorker
            .workDoneProperty()
            .addListener(WorkDonePropertyListener())

        webView.engine
            .loadWorker
            .stateProperty()
            .addListener(StatePropertyListener())

        // Clearing first keeps a single child in contentBox.
        contentBox.children.clear()
        contentBox.children.add(webView)
        shownWebView = webView
        webEngine = webView.engine
    }

    private fun loadUrl(url: String) {
        val newUrl = normalizeUrl(url) ?: normalizeUrl("http://$url")
        shownWebView?.let {
            if (!contentBox.children.contains(it)) {
                // setAll replaces the failure panel instead of placing the view beside it.
                contentBox.children.setAll(it)
            }
        }
        webEngine!!.load(newUrl)
    }

    private fun onCloseRequest(event: WindowEvent) {
        // Application.stop runs when the user asks to close the window.
        stop()
    }

    companion object
}
