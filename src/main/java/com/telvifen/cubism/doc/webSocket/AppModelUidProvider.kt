package com.telvifen.cubism.doc.webSocket

import java.util.UUID

/**
 * 外部アプリ連携APIの識別子とバージョン: the ids of models as the external apps see them, the API
 * versions the server speaks and the error codes it answers with.
 */
object AppModelUidProvider {
    /** The API versions, oldest first. */
    enum class ApiVersion(val value: String) {
        /**
         * The entries must stay in order from oldest to newest: of() takes the last match and
         * isAtLeast compares ordinals. New versions go at the end.
         */
        UNKNOWN(""),
        V0_9_0("0.9.0"),
        V0_9_3("0.9.3");

        /** Whether this version has what [version] has (never for [UNKNOWN]). */
        fun isAtLeast(version: ApiVersion): Boolean = this != UNKNOWN && ordinal >= version.ordinal

        companion object {
            /**
             * The newest version not newer than [text] ("0.9.2" gives [V0_9_0]); [UNKNOWN] for a
             * text older than every version or not a version.
             */
            @JvmStatic
            fun of(text: String?): ApiVersion {
                val asked = parse(text) ?: return UNKNOWN
                // The last match is the newest one, because entries are declared oldest first. For
                // example, "0.9.5" gives V0_9_3 and "0.8" gives UNKNOWN.
                return entries.filter { it != UNKNOWN && compare(parse(it.value)!!, asked) <= 0 }.lastOrNull() ?: UNKNOWN
            }

            private fun parse(text: String?): List<Int>? {
                val parts = text?.trim()?.split('.') ?: return null
                // If any part is not a number, as in "0.9.x", the whole text is not a version.
                return parts.map { it.toIntOrNull() ?: return null }
            }

            private fun compare(a: List<Int>, b: List<Int>): Int {
                for (i in 0 until maxOf(a.size, b.size)) {
                    // A missing part counts as 0, so "0.9" equals "0.9.0".
                    val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                    if (d != 0) return d
                }
                return 0
            }
        }
    }

    /** The errors a request is answered with. */
    enum class ErrorCode(val code: Int) {
        /** The request is not a JSON object of the protocol. */
        INVALID_REQUEST(1),

        /** The request's "Version" is not one the server speaks. */
        UNSUPPORTED_VERSION(2),

        /** A field of the request's "Data" is missing or of the wrong type. */
        INVALID_DATA(3),

        /** The request's "Method" is unknown. */
        UNKNOWN_METHOD(4),

        /** The app has not registered itself, or the user has turned it off. */
        NOT_PERMITTED(5)
    }

    /** A new model id. */
    @JvmStatic
    fun createUid(): String = UUID.randomUUID().toString()

    /**
     * The version a notification to a subscriber is written in: the version of its subscription,
     * else the version its session registered with.
     */
    @JvmStatic
    fun resolveApiVersion(version: String?, sessionVersion: String?): ApiVersion {
        val v = ApiVersion.of(version)
        // The session's version is used only when the subscription's version is not one the server
        // knows.
        return if (v != ApiVersion.UNKNOWN) v else ApiVersion.of(sessionVersion)
    }
}
