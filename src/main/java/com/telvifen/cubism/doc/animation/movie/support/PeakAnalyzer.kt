/*
 * Finds the largest absolute sample level in an AudioBuffer in a single pass. 8-bit samples are
 * scaled onto the 16-bit range, so both sample sizes give comparable peaks.
 */
package com.telvifen.cubism.doc.animation.movie.support

import jp.lanlanex.movie.core.audio.AudioBuffer

/**
 * オーディオのサンプルバッファから最大値を求める
 */
object PeakAnalyzer {
    /**
     * 渡されたオーディオのサンプルバッファから最大値を求めます。
     *
     * @param buffer ここにサンプルデータが含まれています。またこのメソッドを呼び出す前にサンプルデータは
     * \* buffer.formatから得られるフォーマットに変換されるとします。
     * @return 音声の最大振幅
     */
    fun getPeakAmplitude(buffer: AudioBuffer): Int {
        // サンプルサイズが16bitかどうかに基づいて処理を変更
        val sampleSizeInBit = buffer.format.sampleSizeInBits
        val data = buffer.data
        val size = data.size
        // For example, 1000 bytes at 16 bits give 500 samples, and 1000 bytes at 8 bits give 1000
        // samples.
        val sampleNum = size / (sampleSizeInBit / 8)
        var peak = 0
        for (i in 0 until sampleNum) {
            var level: Int
            if (sampleSizeInBit == 16) {
                // サンプルサイズが16bitのときは、2バイトのデータを一気に読む
                // このコードはサンプル音声がリトルエンディアンであることを前提としているので注意
                level = (data[i * 2 + 1].toInt() and 0xFF shl 8 or (data[i * 2 + 0].toInt() and 0xFF)).toShort().toInt()
                level = if (level < 0) {
                    -level
                } else {
                    level
                }
            } else {
                // A signed byte times 256 lands on the 16-bit scale: -128 becomes 32768 after
                // negation, and 127 becomes 32512.
                level = data[i].toInt() * 0x100
                level = if (level < 0) {
                    -level
                } else {
                    level
                }
            }
            if (peak < level) {
                peak = level
            }
        }
        // An empty buffer gives 0.
        return peak
    }
}
