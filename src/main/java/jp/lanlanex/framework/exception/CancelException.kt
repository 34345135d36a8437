package jp.lanlanex.framework.exception

/** [CanceledException] under a shorter name. */
typealias CancelException = CanceledException
