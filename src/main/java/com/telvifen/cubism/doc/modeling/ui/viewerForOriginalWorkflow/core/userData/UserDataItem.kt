package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.core.userData

/**
 * userdata3.json の1項目 (表の1行: 対象の種類、ID、値)
 */
class UserDataItem(
    /** 対象の種類 (ArtMesh など) */
    val firstColumn: String,
    /** 対象の ID */
    val secondColumn: String,
    /** 値 (改行を含むことがある) */
    val thirdColumn: String,
)
