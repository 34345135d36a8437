package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

/**
 * 组合参数面板的纯数据容器。
 *
 * 它只保存 Key 列表和布尔状态，不直接访问业务层。
 */
data class CombinedParamState(
    val allKeysFirst: List<Float>,
    val allKeysSec: List<Float>,
    val isRepeatFirst: Boolean,
    val isRepeatSecond: Boolean,
    val isLock: Boolean
)
