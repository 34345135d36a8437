package jp.lanlanex.framework.exception

/** [CanceledException] under its other spelling. */
typealias CancelledException = CanceledException
