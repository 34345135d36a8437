package com.telvifen.license

/**
 * ライセンス状態です。
 */
enum class LicenseState{
    /**
     * 不明だが使用可能。すべての順守要件が満たされていない場合の、非特定状態を表します。
     */
    UNKNOWN_USABLE,

    /**
     * 未アクティベート状態。
     */
    DEACTIVATED,

    /**
     * アクティベート済み。ライセンスがアクティブで、順守要件が満たされています。
     */
    ACTIVATED,

    /**
     * 猶予期間中のアクティベート済み状態
     */
    ACTIVATED_WITH_GRACE_PERIOD,

    /**
     * ライセンスの期限切れ
     */
    EXPIRED,

    /**
     * ライセンスが無効化済み
     */
    DISABLED
}
