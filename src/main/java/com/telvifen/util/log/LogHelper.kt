/*
 * Adds de-duplication and stack inspection on top of AppLogger. log records each text once,
 * whatever its level, then forwards it with level-specific display defaults and LogHelper as the
 * fqcn. stackTrace captures Thread.dumpStack output by briefly swapping System.err and cuts out a
 * range of lines, and dumpStackOnce prints each distinct exception trace once, then only its
 * numeric id.
 */
package com.telvifen.util.log

import org.apache.logging.log4j.Level
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * ログ出力のユーティリティ
 */
object LogHelper {
    val instance get() = this
    private val CLASS_NAME: String = LogHelper::class.java.name

    private val ONCE_DUMP: HashSet<String> = HashSet()
    private var DUMP_ID_MAP: HashMap<String, Int> = HashMap()
    private var DUMP_COUNT = 0

    /**
     * 同じログが二度出力されないように制約
     */
    fun log(
        s: String,
        l: Level = Level.INFO,
        isDisplay: Boolean? = null,
        fqcn: String? = null
    ) {
        if (ONCE_DUMP.contains(s)) {
            return
        }

        // The text is recorded before dispatch, so it counts as seen even if no branch below
        // matches or AppLogger drops it before setup.
        ONCE_DUMP.add(s)
        // Log4j's Level is a class, not an enum; levels such as OFF or ALL match none of these
        // branches, and nothing is logged.
        when (l) {
            Level.FATAL -> AppLogger.fatal(s, isDisplay ?: true, fqcn ?: CLASS_NAME)
            Level.ERROR -> AppLogger.error(s, isDisplay ?: true, fqcn ?: CLASS_NAME)
            Level.WARN -> AppLogger.warn(s, isDisplay ?: false, fqcn ?: CLASS_NAME)
            Level.INFO -> AppLogger.info(s, isDisplay ?: false, fqcn ?: CLASS_NAME)
            Level.DEBUG -> AppLogger.debug(s, isDisplay ?: false, fqcn ?: CLASS_NAME)
            Level.TRACE -> AppLogger.trace(s, isDisplay ?: false, fqcn ?: CLASS_NAME)
        }
    }

    fun logError(s: String, showDialog: Boolean = true, className: String? = null) {
        log(s, Level.ERROR, showDialog, className)
    }

    /** 例外の内容を [logError] で一度だけ記録する */
    fun logException(s: String) = logError(s)

    /**
     * Thread.dumpStack() の出力から指定範囲の階層を文字列で返す。
     * ほぼほぼデバッグ用。
     */
    fun stackTrace(depth_start: Int = 0, depth_end: Int = 100): String {
        // The added 1 skips one more line beyond the four that collectStackTrace always skips.
        return collectStackTrace(depth_start + 1, depth_end)
    }

    private fun collectStackTrace(depth_start: Int, depth_end: Int): String {
        // stderr 出力のためのオブジェクトへの参照を取得
        try {
            val orgErr = System.err
            // 新しくPrintStreamを作って SystemErr を差し替える
            val temp = ByteArrayOutputStream(300)
            System.setErr(PrintStream(temp))

            Thread.dumpStack()

            // システムエラーを戻す
            System.setErr(orgErr)

            // 文字列に変換
            var stack = temp.toString()
            val separator = '\n'

            // 先頭の例外行と dumpStack 周辺の行を飛ばす
            var offset = 0
            var i = 0
            // Skips the dump's header line and the next three lines, which start with the frames
            // of dumpStack and of this method.
            while (i < 4) {
                offset = stack.indexOf(separator, offset) + 1
                i++
            }

            // buffer 設定
            var startIndex = offset
            var endIndex: Int
            // A depth_end below 1 keeps everything from the offset to the end and ignores
            // depth_start.
            if (depth_end < 1) {
                endIndex = stack.length
            } else {
                var i = 0
                while (i <= depth_start - 1) {
                    offset = stack.indexOf(separator, offset) + 1
                    i++
                }
                startIndex = offset
                i = 0
                // Advances offset past up to depth_end line breaks; e.g. depth_end 3 with enough
                // lines left leaves offset at the start of the fourth line.
                while (i <= depth_end - 1) {
                    endIndex = stack.indexOf(separator, offset)
                    if (endIndex == -1) {
                        break  // 最後まで検索
                    }
                    offset = endIndex + 1
                    i++
                }
                // Ends two characters before offset, which leaves out the last consumed line break
                // and one character before it; the clamps keep endIndex between startIndex and the
                // text length.
                endIndex = offset - 2
                if (endIndex < startIndex) {
                    endIndex = startIndex
                }
                if (endIndex > stack.length) {
                    endIndex = stack.length
                }
            }
            stack = stack.substring(startIndex, endIndex)
            return stack
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * スタックトレースを一度だけStdErrに出力
     */
    fun dumpStackOnce(e: Throwable, needAsChildDump: Boolean) {
        val stack = e.stackTrace
        // The key is the top frame plus the frame count, e.g. a throw at Foo.bar(Foo.kt:10) twelve
        // frames deep gives Foo.bar(Foo.kt:10)12; stack[0] requires at least one frame.
        val key = stack[0].toString() + stack.size
        var dumpId = DUMP_ID_MAP[key]
        if (dumpId == null) {
            dumpId = DUMP_COUNT++
            DUMP_ID_MAP[key] = dumpId

            System.err.printf("\n-- dump stack once <%d>\t--\t\t\t@@UtDebug\n", dumpId)
            e.printStackTrace()
        } else if (needAsChildDump) {
            // A repeat with needAsChildDump prints only the id, such as <0>, with no line break;
            // ids run 0, 1, 2 in order of first sighting.
            System.err.printf("<%d>", dumpId)
        }
    }
}
