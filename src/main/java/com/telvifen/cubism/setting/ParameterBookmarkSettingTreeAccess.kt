/*
 * Inspector tree node for the parameter bookmark setting that adds nothing to TreeAccess beyond
 * its constructor.
 */
package com.telvifen.cubism.setting

import com.telvifen.inspector.inspectorTree.TreeAccess

class ParameterBookmarkSettingTreeAccess internal constructor(setting: AppSetting.AnimationSetting.ParameterBookmarkSetting, accessorName: String) : TreeAccess(setting, accessorName)
