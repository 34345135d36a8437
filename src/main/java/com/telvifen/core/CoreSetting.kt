/*
 * Exposes core settings as an inspector tree: CoreSetting is a list node whose one child is
 * RenderSetting, and RenderSetting's useOldSorting holds no value of its own but reads and writes
 * RenderSystem.useOldSorting directly.
 */
package com.telvifen.core

import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList
import app.text.Messages

/**
 * コアのセッティング
 */
object CoreSetting : ICTreeAccessible {

    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector) = Messages["COR3-0005"]

        override fun getChildren(selector: TreeSelector): List<Any> {
            // A new list is built on every call, so the children are never cached.
            return CArrayList<Any>().apply {
                add(RenderSetting)
            }
        }
    }

    /** レンダリングのセッティング */
    object RenderSetting : ICTreeAccessible {

        override val treeAccess: TreeAccess = object : TreeAccess(this) {
            override fun getText(selector: TreeSelector) = Messages["COR3-0004"]
        }

        /** 古いソート方式を使うかどうかのフラグ */
        var useOldSorting: Boolean
            get() = RenderSystem.useOldSorting
            set(v) {
                RenderSystem.useOldSorting = v
            }

    }
}
