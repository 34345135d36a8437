/*
 * Reports development mode by reading DebugUtil.cubismDevelopment.
 */
package com.telvifen.util

/**
 * 開発環境で動いているか (システムプロパティ cubism.env.development=true)
 */
object DevMode {
    fun getCubismDevelopment(): Boolean = DebugUtil.cubismDevelopment
}
