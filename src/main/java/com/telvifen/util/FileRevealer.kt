/*
 * Shows a file in the system file manager by delegating to ResourceUtils.
 */
package com.telvifen.util

import java.io.File

/**
 * ファイルをファイルマネージャーで表示する
 */
object FileRevealer {
    val instance get() = this

    fun revealInFileManager(file: File) {
        ResourceUtils.revealInFileManager(file)
    }
}
