/*
 * Process-wide volatile switch for glue during point edits. Both setters ignore their context and
 * just store the flag, so the last call wins.
 */
package com.telvifen.cubism.doc.model.affecter.glue

/**
 * 接着を点の編集に効かせるかどうか。切ると、接着でつながった点を動かしても相手の点は動かない。
 */
object GlueAffecter {

    /** 点の編集で接着を効かせるとき true */
    @Volatile
    var isGlueEnabled: Boolean = true
        private set

    /** アクションの文脈 [context] で接着を効かせるかを切り替える */
    fun setGlueEnabledForActions(context: Any, enabled: Boolean) {
        isGlueEnabled = enabled
    }

    /** 選択のアクション [context] で接着を効かせるかを切り替える */
    fun setGlueEnabledForSelection(context: Any, enabled: Boolean) {
        isGlueEnabled = enabled
    }
}
