package com.telvifen.graphics3d.view.glWrapper

/**
 * GLの呼び出しの検査
 */
enum class GlMode {
    /** そのまま呼ぶ */
    NORMAL,

    /** 呼び出しごとにエラーを調べ、エラーなら例外にする */
    DEBUG,

    /** 呼び出しを標準出力に書き出す */
    TRACE
}
