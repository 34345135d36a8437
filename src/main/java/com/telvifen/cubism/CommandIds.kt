package com.telvifen.cubism

/**
 * メッシュ編集のコンテキストメニューなどのコマンド ID ([CEAppCtrl.actionPerformed] が処理する)。
 */
object CommandIds {
    /** The command of a drop outside a scene view: Add Scene, whose new scene view takes the file in. */
    fun getDefaultAction(): String = "CMD_ADD_SCENE"

    /**
     * These strings are command ids. getDefaultAction's id is the same string as
     * AnimationController.Commands.ADD_SCENE, so the two change together.
     */
    fun meshSelectAll(): String = "CMD_SELECT_ALL"

    fun meshDeselectAll(): String = "CMD_MESH_DESELECT_ALL"

    fun meshSymmetrize(): String = "CMD_MESH_SYMMETRIZE"

    fun meshEditorSettings(): String = "CMD_MESH_EDITOR_SETTINGS"
}
