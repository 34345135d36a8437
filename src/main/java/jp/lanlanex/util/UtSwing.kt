package jp.lanlanex.util

/** [SwingUtil] under its older name. */
typealias UtSwing = SwingUtil
