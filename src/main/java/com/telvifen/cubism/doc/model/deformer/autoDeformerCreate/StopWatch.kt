/*
 * Sums elapsed wall time over repeated start and stop pairs and prints the total in seconds to
 * three decimals.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

/**
 * 処理時間を測定するストップウォッチ
 *   [report] で計測結果をコンソールに出力します。
 *
 */
class StopWatch(private val label: String) {
    private var startTime: Long? = 0
    private var elapsed: Long = 0

    fun start() {
        startTime = System.nanoTime()
    }

    /**
     * Clears the start time after adding, so a second stop without a new start adds nothing.
     */
    fun stop() {
        startTime?.let {
            elapsed += System.nanoTime() - it
            startTime = null
        }
    }

    fun report() {
        println("($label) ${String.format("%.3f", (elapsed / 1_000_000_000.0))} sec")
    }
}
