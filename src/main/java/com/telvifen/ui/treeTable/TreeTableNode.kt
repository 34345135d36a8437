package com.telvifen.ui.treeTable

/**
 * ツリーテーブルの行 (a node of a [TreeTableModelBase]): a named node with a visible and a locked
 * flag, the object it stands for ([node]) and its child nodes.
 */
open class TreeTableNode {
    /** 表示名 */
    var name: String? = null

    /** 表示状態 (null while unknown) */
    var visible: Boolean? = null

    /** ロック状態 (null while unknown) */
    var locked: Boolean? = null

    /** 子ノード */
    var children: List<TreeTableNode?>? = null

    @JvmName("setChildrenValue")
    fun setChildren(v: List<TreeTableNode?>?) {
        children = v
    }

    /** このノードが表すオブジェクト */
    var node: Any? = null

    @JvmName("setNodeValue")
    fun setNode(v: Any?) {
        node = v
    }

    var guid: Any? = null
    var id: Any? = null

    /** このノードが表すオブジェクト ([node]) */
    val userObject: Any?
        get() = node

    /** このノードが表すオブジェクト ([node]) */
    val item: Any?
        get() = node

    /** [visible] */
    var visibleValue: Boolean?
        get() = visible
        set(v) {
            visible = v
        }

    /** [locked] */
    var lockedValue: Boolean?
        get() = locked
        set(v) {
            locked = v
        }

    /**
     * Falls back to the object's text, then to an empty string.
     */
    fun nodeName(): String = name ?: node?.toString() ?: ""

    /** 子ノード (without null entries) */
    fun childNodes(): List<TreeTableNode> = children?.filterNotNull() ?: emptyList()

    /** 表示状態を反転する (a subclass also applies it to [node]) */
    open fun toggleVisible() {
        // An unknown (null) state counts as false, so the first toggle sets true.
        visible = !(visible ?: false)
    }

    /** ロック状態を反転する (a subclass also applies it to [node]) */
    open fun toggleLocked() {
        locked = !(locked ?: false)
    }

    /** 表示状態を [b] にする (through [toggleVisible]) */
    @JvmName("setVisibleValue")
    fun setVisible(b: Boolean) {
        // Toggles only when the state differs, so an override of toggleVisible sees every real
        // change. A null state counts as false, so setVisible(false) on null leaves it null.
        if ((visible ?: false) != b) toggleVisible()
    }

    /** ロック状態を [b] にする (through [toggleLocked]) */
    @JvmName("setLockedValue")
    fun setLocked(b: Boolean) {
        if ((locked ?: false) != b) toggleLocked()
    }

    override fun toString(): String = nodeName()
}
