/*
 * Turns epoch milliseconds or a Date into a "yyyy/MM/dd HH:mm" string, picking a stored formatter
 * by ResourceUtils.isJapanese; formatMillis and printDate reject negative times before reaching
 * formatDate.
 */
package com.telvifen.util

import java.text.SimpleDateFormat
import java.util.Date

object DateFormatter {
    private val dateTimeFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
    private val dateTimeFormatAlt = SimpleDateFormat("yyyy/MM/dd HH:mm")

    /** Unixエポックからのミリ秒から日付文字列を得る。負の値ならnull */
    fun formatMillis(millis: Long): String? {
        // Zero still formats as the epoch; only negative values give null.
        return if (millis < 0) {
            null
        } else {
            formatDate(Date(millis))
        }
    }

    /** 日付文字列を得る */
    fun formatDate(date: Date): String? {
        return if (ResourceUtils.isJapanese) {
            // Date → 年/Month/day, hour:minute
            dateTimeFormat.format(date)
        } else {
            // Date → 年/Month/day, hour:minute
            dateTimeFormatAlt.format(date)
        }
    }

    /** Unixエポックからのミリ秒から日付文字列を得る。負の値ならnull */
    fun printDate(millis: Long): String? = formatMillis(millis)
}
