package com.telvifen.graphics3d.component

import com.telvifen.graphics3d.entity.GEntity

/**
 * エンティティに付けるコンポーネント。[com.telvifen.graphics3d.entity.Components] に追加されると
 * 所有するエンティティが設定される。
 */
interface IGComponent {
    /** このコンポーネントを持つエンティティ */
    val entity: GEntity?

    fun internal_setEntity(entity: GEntity?)
}
