/*
 * Inspector tree list node for the animation setting, with the parameter bookmark setting as its
 * only child.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * The setting is kept as a property so getChildren can read its members, and it is also passed to
 * the base class.
 */
class AnimationSettingTreeAccess internal constructor(private val animationSetting: AppSetting.AnimationSetting, accessorName: String) : ListTreeAccess(animationSetting, accessorName) {

    override fun getChildren(selector: TreeSelector): List<*> {
        // A one-element list built anew on each call.
        return listOf(animationSetting.parameterBookmarkSetting)
    }
}
