package jp.lanlanex.util

/** [ZipUtil] under its older name. */
typealias UtZip = ZipUtil
