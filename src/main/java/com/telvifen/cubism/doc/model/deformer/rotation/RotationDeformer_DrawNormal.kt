/*
 * Draws a rotation deformer as a circle and a center line, both child entities set up at
 * construction with the rotation-deformer line shader. Each frame a caller passes either an
 * ActionFormLookup, from which visibility through the parent chain, hover, selection and whether a
 * selected object targets this deformer are worked out, or those flags directly. The flag-based
 * update then enables the children, places them at the calculated origin, sizes the circle by the
 * calculated scale, turns the line by the calculated angle, and sets widths and premultiplied
 * colors. Setting holds the inspector-editable sizes and colors read on every update.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.GuiShaders
import com.telvifen.cubism.view.context.action.EditingState
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.graphics3d.entity.Entities
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GCircleLineEntity
import com.telvifen.graphics3d.geometry.GLinesEntity
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor
import com.telvifen.type.CDeformerGuid
import com.telvifen.ui.event.CAction

/**
 * 回転デフォーマを描画する。
 */
class RotationDeformer_DrawNormal(
    val deformer: CRotationDeformer,

) :
    GEntity(deformer.entityName + " Gui A") {

    val circle: GCircleLineEntity = GCircleLineEntity("Circle").apply {
        lineRenderer.material!!.shader = GuiShaders.instanceOfRotationDeformerGui.lineShader()
    }

    val line: GLinesEntity = GLinesEntity(
        "Center Line",
        listOf(
            GVector3(0f, 0f, 0f),
            GVector3(1f, 0f, 0f)
        )
    ).apply {
        lineRenderer.material!!.shader = GuiShaders.instanceOfRotationDeformerGui.lineShader()
    }

    init {
        Entities.add(children, circle)
        Entities.add(children, line)

        setIgnoreGroupRenderer(true)
    }


    fun update(g: ActionFormLookup, is_hoverring: Boolean) {

        // Visible only if this deformer and each deformer it targets, up to the root, are visible.
        var visible = checkDeformerVisibility(g.model(), deformer.guid)
        val actionActor = g.selectedObjects()
        // True when any selected object's source targets this deformer; a null selection list
        // gives false, and each selected object is cast to ACParameterControllable, which throws
        // if one is not.
        val isTargetOfSelected = actionActor?.any {
            deformer.guid == (it as ACParameterControllable).source.getTargetDeformerGuid()
        } ?: false

        val is_one_selected = g.selection().getSelectedCount() > 0


        // Arguments go by position: is_hoverring fills isSelected, and the comparison of the
        // hovered object with this deformer's selection fills hovering.
        update(
            visible,
            is_hoverring,
            g.selection().hoveringObject == deformer.source.selection,
            isTargetOfSelected,
            is_one_selected
        )


    }


    fun update(isVisible: Boolean, isSelected: Boolean, hovering: Boolean, isParentOfSelected: Boolean, isAnythingSelected: Boolean) {

        // Only enablement follows isVisible; the transforms and colors below are still written
        // while hidden.
        if (!isVisible) {
            circle.isEnabled = false
            line.isEnabled = false
        } else {
            circle.isEnabled = true
            line.isEnabled = true
        }


        val  def = deformer.calculatedForm

        val z = 10f
        val vec = GVector2(
            def.originX ,
            def.originY
        )


        // The circle's scale is its radius, so a canvas radius of 140 with a calculated scale of
        // 0.5 draws a radius of 70; the line length ignores the calculated scale and uses
        // lineLenScale instead.
        val circle_r = deformer.source.getCircleRadiusOnCanvas() * def.scale
        val line_len = deformer.source.getHandleLengthOnCanvas() * Setting.lineLenScale

        val isEditing = EditingState.instance.isEditing()

        // Hovering widens both strokes by a fifth, e.g. a selected line of width 4 draws at 4.8.
        val size = when {
            hovering    -> 1.2f
            else        -> 1.0f
        }

        val normal_circle_color = when {
            isSelected -> Setting.circleColorSelected
            isParentOfSelected -> Setting.circleColorParent
            else -> Setting.circleColor
        }
        val normal_line_color = when {
            isSelected -> Setting.lineColorSelected
            // A parent of the selection gets a line color interpolated halfway between the
            // selected and normal line colors.
            isParentOfSelected -> Setting.lineColorSelected.interpolate(Setting.lineColor, 0.5f)
            else -> Setting.lineColor
        }


        // Alpha multiplier from the first matching case: selection and parenthood show fully,
        // hovering drops to 0.2, and when something else is selected this circle fades to 0.05.
        val circleAppear =  when {
            isSelected -> 1f
            isParentOfSelected  -> 1f
            hovering            -> 0.2f
            isEditing           -> 0.5f
            isAnythingSelected  -> 0.05f
            else ->  0.5f
        }


        // Unlike the circle, hovering and editing outrank parenthood here, so a hovered parent
        // line shows fully and a parent line while editing shows at 0.5.
        val lineAppear = when {
            isSelected -> 1f
            hovering   -> 1f
            isEditing -> 0.5f
            isParentOfSelected -> 0.2f
            isAnythingSelected -> 0.05f
            else ->  0.5f
        }


        circle.transform.position.set(vec.x, vec.y, z)
        circle.transform.scale.set(circle_r, circle_r, 1f)
        circle.lineRenderer.lineWidth = size * if (isSelected) Setting.circleWidthSelected else Setting.circleWidth
        // The circle's alpha is its color alpha scaled by circleAppear, then the color is
        // premultiplied before it is set as baseColor.
        circle.lineRenderer.material!!.setColor(
            "baseColor",
            CColor(normal_circle_color.getRed(), normal_circle_color.getGreen(), normal_circle_color.getBlue(),
                normal_circle_color.getAlpha() * circleAppear ).toPremultiplied()
        )


        // The line geometry runs from the origin along +x, so an angle_forRotation of 90 leaves it
        // unturned and 0 turns it by -90.
        line.transform.eulerAngles.z = def.angle_forRotation - 90
        // Stretches the unit segment along x to line_len while its start stays at the deformer's
        // origin.
        line.transform.scale.set(line_len, 1f, 1f)
        line.transform.position.set(vec.x, vec.y, z)
        line.lineRenderer.lineWidth = size * if (isSelected) Setting.lineWidthSelected else Setting.lineWidth
        // With the default lineColor alpha of 0.5 and a lineAppear of 0.05, the line draws at
        // alpha 0.025.
        line.lineRenderer.material!!.setColor(
            "baseColor",
            CColor(normal_line_color.getRed(), normal_line_color.getGreen(), normal_line_color.getBlue(),
                normal_line_color.getAlpha() * lineAppear ).toPremultiplied()
        )

    }


    /**
     * 親デフォーマのビジビリティも含めて、トータルで描画可能かどうかを返します。
     */
    private fun checkDeformerVisibility(model: CModel, guid: CDeformerGuid?): Boolean {
        // A missing guid and the root both count as visible, which ends the recursion.
        guid ?: return true

        if (guid == CDeformerGuid.root()) {
            return true
        }

        // A guid with no deformer in the model gives false; otherwise the deformer's own flag must
        // hold and the walk continues to the deformer it targets.
        var parent = model.getDeformer(guid)
        return parent?.source?.let {
            it.isVisible && checkDeformerVisibility(model, it.getTargetDeformerGuid())
        } ?: false
    }


    /**
     * 設定
     */
    @Suppress("MemberVisibilityCanPrivate")
    object Setting {

        /**
         * Multiplies the handle length taken from the source; it does not affect the circle.
         */
        @FloatDef(min = 0f, max = 1000f, sliderStep = 0.01f, order = 120)
        var lineLenScale = 1f

        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 125)
        var lineWidth = 2f

        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 126)
        var lineWidthSelected = 4f

        @ObjectDef(order = 130)
        var lineColor = CColor(0f, 0f, 1f, 0.5f)

        @ObjectDef(order = 135)
        var lineColorSelected = CColor(0f, 0f, 1f, 1f)



        @FloatDef(min = 0f, max = 1000f, sliderStep = 10f, order = 200)
        var circleRadiusOnCanvas = 140f

        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 210)
        var circleWidth = 1f

        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 211)
        var circleWidthSelected = 2f

        /**
         * The circle colors are getters over one developer setting, so every selection state draws
         * the same base color, and changes to that setting appear on the next update.
         */
        @ObjectDef(order = 220)
        val circleColor: CColor get() = AppSetting.DeveloperSetting.rotationDeformerUserColor

        @ObjectDef(order = 230)
        val circleColorSelected: CColor get() = AppSetting.DeveloperSetting.rotationDeformerUserColor

        @ObjectDef(order = 230)
        val circleColorManySelected: CColor get() = AppSetting.DeveloperSetting.rotationDeformerUserColor

        @ObjectDef(order = 231)
        val circleColorParent: CColor get() = AppSetting.DeveloperSetting.rotationDeformerUserColor



        @ObjectDef(
            order = 500,
            hideLabel = true,
            debugOnly = true
        )
        val openSettingSrc = CAction(Messages.instance.translate("設定クラスを開く")) {

            var fileName =RotationDeformer_DrawNormal::class.java.simpleName + ".kt"
            var className = RotationDeformer_DrawNormal::class.java.name

        }

    }

}
