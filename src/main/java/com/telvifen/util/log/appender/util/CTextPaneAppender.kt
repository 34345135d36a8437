/*
 * Sends Log4j2 log events to the registered log panes. addTextPane records a pane and then calls
 * install. On the first call that finds no appender of this name in the current configuration,
 * install builds one with a pattern layout and attaches it to the root logger. Each event is
 * formatted to UTF-8 text on the logging thread and then handed to the Swing event thread.
 */
package com.telvifen.util.log.appender.util

import com.telvifen.ui.control.CTextPane
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Appender
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.apache.logging.log4j.core.layout.PatternLayout
import javax.swing.SwingUtilities

/**
 * ログを登録された [CTextPane] (ログパレット) に書き出す Log4j2 のアペンダ。
 * 最初のペインが登録されたときにルートロガーへ自身を追加する。
 */
class CTextPaneAppender private constructor(layout: PatternLayout) :
    AbstractAppender(NAME, null, layout, true, Property.EMPTY_ARRAY) {

    override fun append(event: LogEvent) {
        val message = String(layout.toByteArray(event), Charsets.UTF_8)
        // An event the layout renders to no text is dropped, so no work is queued on the event
        // thread.
        if (message.isEmpty()) return
        SwingUtilities.invokeLater(CTextAreaAppenderThread(message))
    }

    companion object {
        private const val NAME = "CTextPaneAppender"

        /** ログを書き出すペイン */
        val cTextPaneList: MutableList<CTextPane?> = java.util.concurrent.CopyOnWriteArrayList()

        /** ペインに残す最大行数 (0 なら無制限) */
        var cTextPaneMaxLines = 1000

        fun addTextPane(pane: CTextPane) {
            // A pane that is already registered is not added twice. install still runs on every
            // call, but it returns early once the appender exists.
            if (!cTextPaneList.contains(pane)) cTextPaneList.add(pane)
            install()
        }

        /**
         * Synchronized so that two first registrations at the same time cannot both pass the name
         * check and add two appenders.
         */
        @Synchronized
        private fun install() {
            val context = LogManager.getContext(false) as? LoggerContext ?: return
            val config = context.configuration
            // The appender is looked up by name in the live configuration, so it is added once per
            // configuration.
            if (config.getAppender<Appender>(NAME) != null) return
            val layout = PatternLayout.newBuilder().withPattern("%-5level %d{HH:mm:ss} %msg%n").withCharset(Charsets.UTF_8).build()
            val appender = CTextPaneAppender(layout)
            appender.start()
            config.addAppender(appender)
            config.rootLogger.addAppender(appender, null, null)
            // Existing loggers take up the changed root logger configuration only after this call.
            context.updateLoggers()
        }
    }
}
