package com.telvifen.license

import com.telvifen.util.ResourceUtils

/**
 * ライセンス管理の設定値などの固定値を管理します。
 */
object LicenseConfig {
    /** トライアル期間(日) */
    val TRIAL_DAYS: Int = 7
    /** トライアル期間(ミリ秒) */
    val TRIAL_PERIOD_MILLIS: Long = 1000 * 60 * 60 * 24L * TRIAL_DAYS
    /** ライセンスファイルのヘッダー */
    val LICENSE_FILE_HEADER: String = "# Live2D Cubism"
    /** ライセンス管理システムのURL */
    val ACTIVATION_URL: String = "http://hostedactivation.com"
    /** ライセンスファイルの拡張子 */
    val LICENSE_FILE_EXTENSION: String = ".lic"
    /** ライセンスキーのテンプレート */
    val KEY_TEMPLATE: String = "XXXX-XXXX-XXXX-XXXX-XXXX"
    /** ライセンスキーのセパレータ */
    val KEY_SEPARATOR: String = "-"
    /** ライセンスキーのセパレータで区切った部分の個数 */
    val KEY_PART_COUNT: Int = KEY_TEMPLATE.split(KEY_SEPARATOR).size
    /** ライセンスキーのセパレータの文字位置 */
    val KEY_SEPARATOR_INDEX: Int = KEY_TEMPLATE.indexOf(KEY_SEPARATOR)
    /** Cubismのライセンスをこのディレクトリの下に格納します。 */
    val CUBISM_LICENSE_DIR: String = "/Live2D/Cubism License/12/"
    /** Packのライセンスをこのディレクトリの下に格納します。 */
    val PACK_LICENSE_DIR: String = "/Live2D/Pack License/12/"
    /** 固定のライセンスキー */
    val FALLBACK_KEY: String = "CEET-2394-1764-7864-2860"
    /** LCCD用のキー */
    val LCCD_KEY: String = "lccd_9273"
    /** ディスクシリアルによるホストIDのリスト */
    val diskSerialList: List<String> = listOf(
        "disksn=XW1E2AA8UHDP",
        "disksn=93BD48WABKNS",
        "disksn=00000_00_010000_00_0C40E0_10_8DDC89_80.4",
        "disksn=pOaten0_00",
        "disksn=00000_00_000000_00_000000_01_000000_00.0",
        "disksn=10000_00_000000_00.0",
        "disksn=40A45_F0_F8F860_00.0",
        "disksn=00000_00_000000_00_000000_00_000000_00.1",
        "disksn=FFFFF_FF_FFFFFF_FF.F",
        "disksn=00000_00_000000_00_100000_00_000000_00.1"
    )
    /** MACアドレスによるホストIDのリスト */
    val macAddressList: List<String> = listOf("acde48001122")
    /** トライアルライセンスの回復対象となるホストIDリスト */
    val allowedHostIdList: List<String> = if (ResourceUtils.isWindows) diskSerialList + macAddressList else macAddressList
}
