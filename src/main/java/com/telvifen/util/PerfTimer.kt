package com.telvifen.util

/**
 * 処理時間の計測 (= [Profiler])
 */
typealias PerfTimer = Profiler
