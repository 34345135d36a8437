/*
 * Classifies a licence as business, indie, other or unknown from the first segment of its
 * activation key, for the PRO label in LicenseManager.
 */
package com.telvifen.cubism.setting

import com.telvifen.license.LicenseConfig
import com.telvifen.util.log.AppLogger

enum class LicenseType {
    /**
     * 不明なライセンス
     */
    UNKNOWN,

    /**
     * 法人ライセンス
     */
    BUSINESS,

    /**
     * 個人ライセンス
     */
    INDIE,

    /**
     * その他のライセンス
     */
    OTHER;

    companion object LicenseTypeParser {
        /**
         * アクティベーションキーからLicenseTypeを取得する
         *
         * @param activationKey アクティベーションキー
         * @return [LicenseType]
         */
        fun parse(activationKey: String): LicenseType {
            // Only the segment before the first separator is compared; a key with no separator is
            // compared whole.
            val divisionName =
                activationKey.split(LicenseConfig.KEY_SEPARATOR)[0]
            val type = when {
                // matches requires the whole segment to equal one alternative, so extra characters
                // fall through.
                Regex("PEAA|CECC").matches(divisionName) -> {
                    BUSINESS
                }
                Regex("PHAA|CHCC").matches(divisionName) -> {
                    INDIE
                }
                Regex("CUCC").matches(divisionName) -> {
                    OTHER
                }
                Regex("CPCC").matches(divisionName) -> {
                    OTHER
                }
                Regex("CEDT").matches(divisionName) -> {
                    OTHER
                }
                else -> {
                    // The key itself is not logged, and parsing returns UNKNOWN instead of
                    // failing.
                    AppLogger.instance.warn("not found type: activation key.")
                    UNKNOWN
                }
            }

            return type
        }
    }
}
