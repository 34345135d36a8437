package com.telvifen.cubism

import java.math.BigDecimal

/**
 * 設定ファイルに書く値の整形。
 */
object CubismUtil {
    /** 小数の最短の表記 (末尾の 0 は付けない): 0.5 は "0.5"、1.0 は "1" */
    fun formatFloat(value: Float): String = BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
}
