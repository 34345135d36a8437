package jp.lanlanex.util

/** [MenuUtil] under its older name. */
typealias UtMenu = MenuUtil
