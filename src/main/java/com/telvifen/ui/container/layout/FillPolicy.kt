/*
 * Per-component width-growth rule that HorizontalFillLayout reads through shouldExpand.
 */
package com.telvifen.ui.container.layout

enum class FillPolicy {
    /**
     * 常に拡張する
     */
    ALWAYS,

    /**
     * 拡張しない
     */
    NEVER,

    /**
     * ALWAYSのコンポーネントが無い場合のみ拡張する
     */
    SOMETIMES;
}
