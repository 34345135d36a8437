package com.telvifen.util.text

/**
 * Counts up the numeric suffix of an id: "2" gives "3", "09" gives "10", "99" gives "100".
 */
object IdIncrementer {
    val instance get() = this

    /**
     * Counting is done by DecimalIncrementer, as in IdSuffixIncrementer.
     */
    fun increment(number: String): String = DecimalIncrementer.increment(number)
}
