/*
 * Lists activation outcomes, each with a fixed integer code that ActivationResult.statusCode
 * reads. SUCCESS is 0.
 */
package com.telvifen.license

enum class LicenseResult(val code: Int) {
    SUCCESS(0),
    GENERAL(1),
    UNAVAILABLE_NETWORK(2),
    FAILED_SERVER_CONNECTION(3),
    NO_KEY_MATCH(4),
    KEY_USED(5),
    ALREADY_ACTIVATED(6),
    LICENSE_FULL(7),
    LICENSE_FILE_ACCESS_FAILED(8),
    NOT_REHOSTABLE(9),

    ;

    fun toActivationResult(): ActivationResult {
        return ActivationResult(this)
    }
}
