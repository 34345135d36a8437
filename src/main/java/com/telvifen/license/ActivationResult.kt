/*
 * Carries an activation outcome as a LicenseResult status plus at most one error source: an
 * RlmException or a raw RLM code. Either source is mapped to a status via
 * LicenseFileStore.factory.fromCode.
 */
package com.telvifen.license

import com.reprisesoftware.rlm.RlmException

class ActivationResult(val status: LicenseResult, val rlmException: RlmException? = null, rawErrorCode: Int? = null) {

    constructor(e: RlmException) : this(
            status = LicenseFileStore.factory.fromCode(e.code),
            rlmException = e,
    )

    constructor(rlmErrorCode: Int) : this(
            status = LicenseFileStore.factory.fromCode(rlmErrorCode),
            rawErrorCode = rlmErrorCode,
    )

    private val rawErrorCode: Int? = rawErrorCode

    init {
        // Passing both sources at once is rejected, so errorCode never has to choose between two
        // values.
        require(rlmException == null || rawErrorCode == null) { "Failed requirement." }
    }

    val statusCode: Int
        get() = status.code

    /**
     * Null for results built from a status alone, such as success.
     */
    val errorCode: Int? get() = rlmException?.code ?: rawErrorCode

    val hasRlmException: Boolean get() = rlmException != null

    val hasErrorCode: Boolean get() = errorCode != null

    val isNetworkError: Boolean get() = status == LicenseResult.UNAVAILABLE_NETWORK || status == LicenseResult.FAILED_SERVER_CONNECTION

    val isSuccess: Boolean get() = status == LicenseResult.SUCCESS

    val isFailure: Boolean get() = !isSuccess

    companion object {
        val success = ActivationResult(LicenseResult.SUCCESS)
    }
}
