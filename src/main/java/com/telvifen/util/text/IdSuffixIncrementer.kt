package com.telvifen.util.text

/**
 * Counts up a numeric suffix split off with [IdSuffixParser]: "2" gives "3", "99" gives "100".
 */
object IdSuffixIncrementer {
    val instance get() = this

    /**
     * Counting is done by DecimalIncrementer, as in IdIncrementer.
     */
    fun increment(suffix: String): String = DecimalIncrementer.increment(suffix)
}
