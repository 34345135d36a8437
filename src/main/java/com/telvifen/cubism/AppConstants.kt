package com.telvifen.cubism

/**
 * ヘルプの文言。These texts were taken out of the code into this accessor; they are not restored
 * and stay empty.
 */
object AppConstants {
    object Help {
        object Texts {
            /**
             * Always empty, so a caller that formats it shows no text.
             */
            fun partIdSpec(): String = ""
        }
    }
}
