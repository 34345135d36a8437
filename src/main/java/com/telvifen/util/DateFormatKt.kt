/*
 * Formats with a SimpleDateFormat built from the pattern on each call, in the default locale and
 * time zone.
 */
package com.telvifen.util

import java.text.SimpleDateFormat
import java.util.Date

/** 時刻をフォーマット */
fun Date.formatDateWith(format: String): String {
    val formatter = SimpleDateFormat(format)
    return formatter.format(this)
}
