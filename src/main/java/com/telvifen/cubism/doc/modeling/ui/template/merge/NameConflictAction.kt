/*
 * Choices on a name clash: skip the entry, or rename and include it.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

enum class NameConflictAction {
    SKIP,   // スキップする
    RENAME, // 名前を変えて含める
}
