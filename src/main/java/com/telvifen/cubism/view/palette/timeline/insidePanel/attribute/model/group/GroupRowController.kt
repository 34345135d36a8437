/*
 * Builds one ParamGroupRowPane per controller when the controller is constructed, wrapping a
 * FoldableGroupItem that takes its name, group id and visibility color from the row model.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.group

import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.FoldableGroupItem
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamGroupRowPane
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamAttributeSource

class GroupRowController(
    private val source: ParamAttributeSource,
    private val model: GroupRowModel,
) {
    /**
     * Built in the property initializer, so the pane reads the model only once; the model's
     * properties are vals, so the pane's data stays in step with it.
     */
    val rowPane: ParamGroupRowPane = ParamGroupRowPane(
        FoldableGroupItem(
            name = model.name,
            id = model.groupId,
            visibilityColor = model.visibilityColor,
            mousePress = { },
            mouseMove = { },
            mouseDragged = { },
            mouseReleased = { },
        )
    )
}
