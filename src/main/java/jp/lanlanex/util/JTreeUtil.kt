package jp.lanlanex.util

/** [TreeUtil] under the name the tree widget uses. */
typealias JTreeUtil = TreeUtil
