package com.telvifen.cubism.doc.webSocket

import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ErrorCode

/**
 * Answers to requests of the external-app API, and the "Data" objects they carry.
 */
object ResponseUtil {
    /** Answers the request of [exchange] with [data]. */
    @JvmStatic
    fun sendResponse(exchange: Exchange, data: Any?) {
        // The answer reuses the request's RequestId and Method so the app can match it, and the
        // version a handler may have set.
        Exchange(exchange.version, System.currentTimeMillis(), exchange.requestId, "Response", exchange.method, data, exchange.socket).send()
    }

    /** Answers the request of [exchange] with the error [code]. */
    @JvmStatic
    fun sendError(exchange: Exchange, code: ErrorCode) {
        Exchange(exchange.version, System.currentTimeMillis(), exchange.requestId, "Error", exchange.method, errorJson(code), exchange.socket).send()
    }

    /** The data of a request done; [experimental] marks an API that may still change. */
    @JvmStatic
    fun okJson(experimental: Boolean = false): Map<String, Any?> =
        if (experimental) linkedMapOf("Result" to "OK", "Experimental" to true) else linkedMapOf("Result" to "OK")

    /**
     * ErrorType is the constant's name, so renaming a constant changes what the apps receive.
     */
    @JvmStatic
    fun errorJson(code: ErrorCode): Map<String, Any?> = linkedMapOf("ErrorType" to code.name, "Code" to code.code)

    /** The data of a file-exported notification; [files] lists the files written with it. */
    @JvmStatic
    fun fileExportedJson(name: String, path: String, files: List<String>? = null): Map<String, Any?> {
        val json = linkedMapOf<String, Any?>("Name" to name, "Path" to path)
        // When there are no files, the key is left out rather than sent as null.
        if (files != null) json["Files"] = files
        return json
    }

    @JvmStatic
    fun isBoolean(value: Any?): Boolean = value is Boolean

    /**
     * An absent key reads as null, so an optional string field passes.
     */
    @JvmStatic
    fun isStringOrNull(value: Any?): Boolean = value == null || value is String
}
