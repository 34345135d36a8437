package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.type.CColor
import com.telvifen.ui.event.WidgetMouseEvent

/**
 * 属性组描述
 */
class FoldableGroupItem(
        /** 组名称 */
        val name: String,

        /** 组ID */
        private val id: CParameterGroupId,

        /** 组颜色 */
        val visibilityColor: CColor?,

        /** 鼠标按下回调 */
        val mousePress: (WidgetMouseEvent) -> Unit,

        /** 鼠标移动回调 */
        val mouseMove: (WidgetMouseEvent) -> Unit,

        /** 鼠标拖拽回调 */
        val mouseDragged: (WidgetMouseEvent) -> Unit,

        /** 鼠标松开回调 */
        val mouseReleased: (WidgetMouseEvent) -> Unit
)
