/*
 * Lists product kinds, each with a numeric code and a display name that toString returns. The name
 * of the deprecated perpetual entry comes from Messages when the enum is initialized.
 */
package com.telvifen.license

import app.text.Messages

/**
 * 製品タイプをあらわす列挙型です。
 */
enum class ProductType(val number: Int, val productName:String){
    /** 製品を取得できない状態 */
    UNKNOWN(0, ""),

    /** 試用版 */
    TRIAL(1, "Live2D Cubism PRO (Trial)"),

    /** パック用製品 */
    PACK_BUSINESS_OR_INDIE(2, "Live2D Pack PRO"),

    /** ビジネス用(Cubism Pro用) */
    BUSINESS_OR_INDIE(3, "Live2D Cubism PRO"),

    /** 教育向け製品 */
    EDUCATIONAL(4, "Live2D Cubism PRO (Educational)"),

    /** 永続ライセンス */
    @Deprecated("#-#Cubism 4.0から利用できません。")
    PERPETUAL_BUSINESS_OR_INDIE(5, Messages.get("COR3-0301")),

    /** Cubism Free */
    FREE(6, "Live2D Cubism FREE"),

    /** プロモーション用 */
    PROMOTIONAL(7, "Live2D Cubism PRO (Promotional)");

    companion object {
        /**
         * 製品番号からインスタンスを取得します。
         * 該当する製品タイプがない場合はnullを返します。
         */
        fun findByCode(code: Int): ProductType? {
            // Scans values() in order. The codes are distinct, so at most one constant matches; 0
            // gives UNKNOWN and an unused code such as 9 gives null.
            return values().find { it.number == code }
        }
    }

    /**
     * 製品名を返します。
     */
    override fun toString(): String {
        return productName
    }
}
