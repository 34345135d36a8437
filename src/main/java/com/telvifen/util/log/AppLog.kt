package com.telvifen.util.log

/**
 * 作業ログ ([AppLogger] と同じ)
 */
typealias AppLog = AppLogger
