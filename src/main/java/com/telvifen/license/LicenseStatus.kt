/*
 * Holds the result of one license check: a state, an ActivationResult and a day count that
 * defaults to -1. The secondary constructors derive the state from an RLM error code or
 * RlmException through LicenseFileStore.factory.stateOf, or convert a LicenseResult. isActive is
 * true only for ACTIVATED and ACTIVATED_WITH_GRACE_PERIOD.
 */
package com.telvifen.license

import com.reprisesoftware.rlm.RlmException

class LicenseStatus(val state: LicenseState,
                    val result:ActivationResult,
                    val expirationDays:Int = -1) {

    /**
     * 指定されたエラーコードからインスタンスを生成します。
     */
    constructor(rlmErrorCode:Int, expirationDays:Int = -1): this(
        LicenseFileStore.factory.stateOf(rlmErrorCode),
        ActivationResult(rlmErrorCode),
        expirationDays)

    /**
     * 例外クラスのインスタンスからインスタンスを生成します。
     */
    constructor(e:RlmException, expirationDays:Int = -1): this(
        LicenseFileStore.factory.stateOf(e.code),
        ActivationResult(e),
        expirationDays)

    /**
     * 指定された状態、実行結果からインスタンスを生成します。
     */
    constructor(state: LicenseState,
                result: LicenseResult,
                expirationDays:Int = -1): this(
        state,
        result.toActivationResult(),
        expirationDays)


    /**
     * このライセンスが利用可能な状態かどうかを判定します。
     */
    val isActive: Boolean
        get() = state == LicenseState.ACTIVATED || state == LicenseState.ACTIVATED_WITH_GRACE_PERIOD
}
