package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.entity.GEntity

/**
 * 绘图项接口
 *
 */
interface DrawItem<Key : DrawKey> {
    /** 图形实体 */
    val entity: GEntity

    /**
     * 更新数据
     */
    fun update(key: Key)

    /**
     * 释放绘图项的内部数据。
     */
    fun release()
}
