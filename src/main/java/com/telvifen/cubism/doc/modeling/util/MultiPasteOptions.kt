/*
 * Bundles the inputs for a multi-paste dialog: the shape copy data, the candidate targets, a
 * title, preview and selection toggles, and a preview callback that receives a target-to-data map
 * plus two flags.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.selection.clipboard.CClipboardData_BlendShape
import com.telvifen.util.UUConfig

/**
 * The preview and selection defaults are read from UUConfig when each instance is built, with true
 * passed as the fallback value; callers can override any option by passing it explicitly.
 */
class MultiPasteOptions(
    /** 貼り付けデータのリスト */
    var copyDataList: Collection<CClipboardData_BlendShape.AShapeCopyData>,

    /** 貼り付け先の候補 */
    var pasteTargetList: Collection<ACParameterControllable>,

    /** ウィンドウタイトル */
    val dialogTitle: String = "",

    val defaultShowPreview: Boolean = UUConfig.instance.get("MultiPasteDialog.showPreview", true),

    val defaultShowSelection: Boolean = UUConfig.instance.get("MultiPasteDialog.showSelection", true),

    val enableShowPreview: Boolean = true,

    val enableShowSelection: Boolean = true,

    val showSkipDialogCheck: Boolean = true,

    /** 既定では何もしない */
    val previewUpdate: (Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>, Boolean, Boolean) -> Unit = { _, _, _ -> }
)
