/*
 * Checks in the background whether a content page can be reached, then shows either the page or an
 * error in the given editor pane on the Swing event thread. fetchPage runs inside doInBackground
 * and only stores a status code in statusCode, which done reads afterwards to choose between
 * navigateTo and showError. A local path gets 1 or -2 from a file existence check, and an HTTP(S)
 * URL gets the server response code or -1. The owner can call showLoadingMessage to show a
 * placeholder while the check runs.
 */
package com.telvifen.cubism.web

import com.telvifen.cubism.web.WebConfig.ContentItem
import com.telvifen.util.log.AppLogger

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import javax.swing.JEditorPane
import javax.swing.SwingWorker

/**
 * ロードの成功・失敗と、ステータスコードの関係。
 * | 状態               | statusCode            | pane に表示される内容            |
 * |--------------------|-----------------------|----------------------------------|
 * | 正常ロード         | 200 OK / 1（ローカル） | ページをpaneで表示               |
 * | ページ見つからない | 404 Not Found         | Error 404 Page not found.        |
 * | ファイルが無い     | -2（独自定義）        | Error -2 File not found.         |
 * | 接続失敗・その他   | -1（独自定義）など    | Error <code> Server down.        |
 *
 * @param request 表示するコンテンツの定義。内容は読取専用とする
 * @param editorPane ページを表示するペイン
 */
internal class PageLoader(private val request: ContentItem, private val editorPane: JEditorPane) : SwingWorker<Any, Any>() {

    private val remote = isHttpUrl(request.tag)

    /**
     * This stays -1 if fetchPage throws before it stores a code, for example on a malformed URL,
     * so done then shows Error -1 Server down.
     */
    private var statusCode = -1
    /**
     * バックグランドで重い処理を行う
     */
    override fun doInBackground(): Any {
        fetchPage()
        return Unit
    }

    /**
     * ステータスコードを取得
     */
    protected fun fetchPage() {
        if (!remote) {
            // Only the first file: prefix is removed, so file:/tmp/a.html is checked as
            // /tmp/a.html.
            statusCode = checkLocalFile(request.tag.replaceFirst("file:", ""))
        } else {
            val url = URL(request.tag)
            // 最大10回試行
            for (i in 0..9) {
                statusCode = fetchStatusCode(url)
                if (statusCode == 200) {
                    break
                }
                Thread.sleep(1000)
            }
        }
    }

    /**
     * バックグランド処理を終了しhtmlを表示する
     */
    override fun done() {
        val successCodes = listOf<Int>(200, 1)
        if (successCodes.contains(statusCode)) {
            navigateTo(request)
        } else {
            showError(statusCode,editorPane)
        }
    }

    /**
     * 読み込み中のメッセージを表示する
     */
    fun showLoadingMessage() {
        val message = StringBuilder()
        message.append("<html><body><h1>")
        message.append("Page loading")
        message.append("</h1></body></html>")
        editorPane.setText(message.toString())
    }

    /**
     * ステータスコードを取得
     * 引数:パスをURLオブジェクトで渡す
     */
    private fun fetchStatusCode(url: URL): Int {
        try {
            val connection = url.openConnection()!! as HttpURLConnection
            return connection.getResponseCode()
        } catch (e: Exception) {
            return -1
        }
    }
    
    /**
     * ファイルの存在チェック
     * 引数:ファイルのパス
     */
    private fun checkLocalFile(path: String): Int {
        val file = File(path)
        if (file.exists()) {
            return 1
        } else {
            return -2
        }
    }
    
    /**
     * エラーメッセージを書き込む
     */
    private fun showError(code: Int,pane: JEditorPane) {
        val message = StringBuilder()
        var errorstat = ""
        when (code) {
            404 -> errorstat = "Error $code Page not found."
            -2 -> errorstat = "Error $code File not found."
            else -> errorstat = "Error $code Server down."
        }
        message.append("<html><body><h1>").append(errorstat).append("</h1></body></html>")
        pane.setText(message.toString())
        AppLogger.error(errorstat + " URL:" + request.tag)
    }

    /**
     * 引数がHTTPかそうではないかのチェック
     */
    fun isHttpUrl(path: String): Boolean {
        return path.startsWith("http://") || path.startsWith("https://")
    }

    /**
     * JEditorPaneにページを読み込む
     */
    private fun navigateTo(request: ContentItem) {
        val url = URL(request.tag)
        editorPane.setPage(url)
    }

    companion object
}
