/*
 * Wraps a Log4j2 logger so that each level method makes the same call: a ParameterizedMessage with
 * the display flag as its parameter, logged under a caller class name that Log4j uses to find the
 * location. Construction sets the log path properties, then obtains the logger, then redirects
 * System.err and System.out into it, so plain prints become log events.
 */
package com.telvifen.util.log

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.io.IoBuilder
import org.apache.logging.log4j.message.ParameterizedMessage
import org.apache.logging.log4j.spi.ExtendedLogger
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper
import java.io.File

/**
 * Log4j2 のロガーをラップし、標準出力と標準エラーもロガーへ流す
 */
class Log4jAdapter(filepath: String, filename: String) {
    /**
     * Default fqcn: Log4j treats the frame after this class as the caller, so calls made through
     * AppLogger report AppLogger's caller as their location.
     */
    private val loggerName = AppLogger::class.java.name // 毎回取得しなくてもよい

    private var wrapper: ExtendedLoggerWrapper

    init {
        // Set before LogManager.getLogger so that a configuration reading these system properties
        // sees them; e.g. filepath logs and filename app.log give logFilename logs/app.log on
        // Unix.
        System.setProperty("logsFilePath", filepath)
        System.setProperty("logFilename", "$filepath${File.separator}$filename")
        // With no argument, getLogger names the logger after the calling class, here Log4jAdapter.
        val logger: Logger = LogManager.getLogger()!!
        wrapper = ExtendedLoggerWrapper(logger as ExtendedLogger, logger.name, logger.getMessageFactory())
        // From here on, stderr text is logged at ERROR and stdout text at INFO, including what
        // LogHelper writes to System.err.
        System.setErr(IoBuilder.forLogger(logger).setLevel(Level.ERROR).buildPrintStream())
        System.setOut(IoBuilder.forLogger(logger).setLevel(Level.INFO).buildPrintStream())
    }


    fun info(message: String, isDisplay: Boolean, fqcn: String?) {
        val data = Log4j2ExtendData(isDisplay)
        val fqcnWrapper = fqcn ?: loggerName
        // Logs only if INFO is enabled; the null marker and null throwable mean no marker and no
        // attached exception.
        wrapper.logIfEnabled(
            fqcnWrapper,
            Level.INFO,
            null,
            ParameterizedMessage(message, data),
            null
        )
    }

    fun debug(message: String, isDisplay: Boolean, fqcn: String?) {
        val data = Log4j2ExtendData(isDisplay)
        val fqcnWrapper = fqcn ?: loggerName
        wrapper.logIfEnabled(
            fqcnWrapper,
            Level.DEBUG,
            null,
            ParameterizedMessage(message, data),
            null
        )
    }

    fun error(message: String, isDisplay: Boolean, fqcn: String?) {
        val data = Log4j2ExtendData(isDisplay)
        val fqcnWrapper = fqcn ?: loggerName
        wrapper.logIfEnabled(
            fqcnWrapper,
            Level.ERROR,
            null,
            ParameterizedMessage(message, data),
            null
        )
    }

    fun fatal(message: String, isDisplay: Boolean, fqcn: String?) {
        val data = Log4j2ExtendData(isDisplay)
        val fqcnWrapper = fqcn ?: loggerName
        wrapper.logIfEnabled(
            fqcnWrapper,
            Level.FATAL,
            null,
            ParameterizedMessage(message, data),
            null
        )
    }

    fun trace(message: String, isDisplay: Boolean, fqcn: String?) {
        val data = Log4j2ExtendData(isDisplay)
        val fqcnWrapper = fqcn ?: loggerName
        wrapper.logIfEnabled(
            fqcnWrapper,
            Level.TRACE,
            null,
            ParameterizedMessage(message, data),
            null
        )
    }

    fun warn(message: String, isDisplay: Boolean, fqcn: String?) {
        val data = Log4j2ExtendData(isDisplay)
        val fqcnWrapper = fqcn ?: loggerName
        wrapper.logIfEnabled(
            fqcnWrapper,
            Level.WARN,
            null,
            ParameterizedMessage(message, data),
            null
        )
    }

}
