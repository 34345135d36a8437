package com.telvifen.util

/**
 * はい / いいえ / キャンセル の確認ダイアログの結果
 */
enum class DialogResult {
    /**
     * The declaration order gives the ordinals YES 0, NO 1, CANCEL 2.
     */
    YES, NO, CANCEL
}
