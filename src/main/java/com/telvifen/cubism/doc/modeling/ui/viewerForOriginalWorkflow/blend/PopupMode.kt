package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.blend

/**
 * 表情のパラメータの合成方法 (exp3.json の Blend)
 */
enum class PopupMode(val jsonName: String) {
    /** 加算 */
    ADD("Add"),

    /** 乗算 */
    MULTIPLY("Multiply"),

    /** 上書き */
    OVERWRITE("Overwrite");

    /** [base] にこの方法で [value] を合成した値 */
    fun apply(base: Float, value: Float): Float = when (this) {
        // Example: base 0.5 and value 0.2 give 0.7 for add, 0.1 for multiply and 0.2 for
        // overwrite.
        ADD -> base + value
        MULTIPLY -> base * value
        OVERWRITE -> value
    }

    /**
     * Names are matched ignoring case, so "add" also gives ADD.
     */
    companion object {
        /** exp3.json の名前から。知らない名前・無い場合は加算 */
        fun fromJsonName(name: String?): PopupMode = entries.firstOrNull { it.jsonName.equals(name, true) } ?: ADD
    }
}
