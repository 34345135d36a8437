/*
 * Paints morph-target key icons onto a single-parameter row of the multi-key editor. paint draws a
 * base icon centred at 0. While the key state is active, it also draws an optional default icon at
 * 0 and one icon per NOT, OR and AND value, each shown as selected when the row's key selector
 * holds that value. The hovered key is painted last, so it lands over the others. Rows whose
 * parameter is not a morph target are left untouched.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.parameterWidget.MultiKeySingleParameterRowWidget
import com.telvifen.graphics.CImage
import com.telvifen.ui.CPainter

object MorphTargetWidgetPainter {

    fun paint(widget: MultiKeySingleParameterRowWidget, g1: CPainter) {
        paintMorphTargetKeys(widget, g1)
    }

    private fun paintMorphTargetKeys(widget: MultiKeySingleParameterRowWidget, g1: CPainter) {
        if (!widget.parameter.isMorphTarget) {
            return
        }

        val h1 = MorphTargetKeyIcons.KeyStateInfo(widget.modelForCreatePaintInfo, widget.selectedObjects, widget.parameter.guid)
        // The base icon is drawn whether or not the key state is active.
        widget.drawCenteringImage(g1, MorphTargetKeyIcons.IconSet.getIcon() as CImage, 0f)

        if (h1.isActive()) {
            if (h1.hasZeroKey()) {
                // The zero key uses whatever logic op the state reports at 0 and always the
                // default look, never the selected one.
                paintKeyIcon(widget, g1, h1.logicOpAt(0.0f), MorphTargetKeyIcons.IconState.DEFAULT, 0.0f)
            }

            h1.notValues().forEach { f1 ->
                paintKeyIcon(widget, g1, MorphTargetKeyIcons.LogicOp.NOT, resolveKeyState(widget, f1), f1)
            }
            h1.orValues().forEach { f1 ->
                paintKeyIcon(widget, g1, MorphTargetKeyIcons.LogicOp.OR, resolveKeyState(widget, f1), f1)
            }
            h1.andValues().forEach { f1 ->
                paintKeyIcon(widget, g1, MorphTargetKeyIcons.LogicOp.AND, resolveKeyState(widget, f1), f1)
            }
        }

        paintHoverState(widget, g1, h1)
    }

    private fun paintHoverState(
        widget: MultiKeySingleParameterRowWidget,
        g1: CPainter,
        h1: MorphTargetKeyIcons.KeyStateInfo,
    ) {
        widget.mouseHoveredKeyValue?.let { f1 ->
            val g2 = h1.logicOpAt(f1)
            // The hover icon goes first, and a selected hovered key then gets the selected icon
            // drawn over it.
            paintKeyIcon(widget, g1, g2, MorphTargetKeyIcons.IconState.HOVERED, f1)
            if (isKeySelected(widget, f1)) {
                paintKeyIcon(widget, g1, g2, MorphTargetKeyIcons.IconState.SELECTED, f1)
            }
            return
        }
    }

    private fun paintKeyIcon(
        widget: MultiKeySingleParameterRowWidget,
        g1: CPainter,
        g2: MorphTargetKeyIcons.LogicOp,
        f1: MorphTargetKeyIcons.IconState,
        f2: Float,
    ) {
        // A logic op and state pair with no matching icon is skipped silently.
        val image = MorphTargetKeyIcons.IconLookup.lookup(g2, f1) ?: return
        widget.drawCenteringImage(g1, image, f2)
    }

    private fun resolveKeyState(widget: MultiKeySingleParameterRowWidget, f1: Float): MorphTargetKeyIcons.IconState {
        return if (isKeySelected(widget, f1)) {
            MorphTargetKeyIcons.IconState.SELECTED
        } else {
            MorphTargetKeyIcons.IconState.DEFAULT
        }
    }

    private fun isKeySelected(widget: MultiKeySingleParameterRowWidget, f1: Float): Boolean {
        return widget.keySelector.isSelected(f1)
    }
}
