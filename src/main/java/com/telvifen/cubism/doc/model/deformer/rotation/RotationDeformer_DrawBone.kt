/*
 * Draws a rotation deformer as a bone gizmo: a joint circle at the origin and a thin triangle that
 * points along the handle. Both children are attached once at construction. update must be called
 * with the current state to place, rotate and scale them from the calculated form, and it disables
 * both when the caller hides them or the deformer's hierarchy is hidden. Styling comes from the
 * shared Setting object, so a change there affects every bone.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.graphics3d.entity.Entities
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GCircleLineEntity
import com.telvifen.graphics3d.geometry.GLinesEntity
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor

/**
 * 回転デフォーマをボーンの形（原点の円と、ハンドルの向きへ伸びる細長い三角形）で描く。
 */
class RotationDeformer_DrawBone(val deformer: CRotationDeformer) : GEntity(deformer.entityName + " Gui Bone") {

    /** 原点の円 */
    val joint: GCircleLineEntity = GCircleLineEntity("Joint")

    /** ボーン: 長さ 1 の +X 向きの細長い三角形（変換で向きと長さを付ける） */
    val bone: GLinesEntity = GLinesEntity(
        "Bone",
        listOf(
            GVector3(0f, -BONE_HALF_WIDTH, 0f),
            GVector3(1f, 0f, 0f),
            GVector3(0f, BONE_HALF_WIDTH, 0f),
            GVector3(0f, -BONE_HALF_WIDTH, 0f)
        )
    )

    init {
        Entities.add(children, joint)
        Entities.add(children, bone)
        setIgnoreGroupRenderer(true)
    }

    /** いまのフォームに合わせて位置・向き・大きさを更新する（[isVisible] が false なら隠す） */
    fun update(isVisible: Boolean) {
        // Both enabled flags are set before the early return, so a hidden bone is disabled rather
        // than left showing old positions.
        val visible = isVisible && deformer.source.isVisibleInHierarchy()
        joint.isEnabled = visible
        bone.isEnabled = visible
        if (!visible) return

        val form = deformer.calculatedForm
        val z = Setting.z
        // The unit-length triangle is scaled to handle length × form scale × lengthScale. For
        // example, handle 200, scale 1.5 and lengthScale 1 give a bone 300 long.
        val length = deformer.source.handleLengthOnCanvas * form.scale * Setting.lengthScale
        // The joint size does not use the form's scale, so the joint stays the same size whatever
        // the deformer's scale.
        val r = Setting.jointRadius

        joint.transform.position.set(form.originX, form.originY, z)
        joint.transform.scale.set(r, r, 1f)
        joint.lineRenderer.lineWidth = Setting.lineWidth
        // The color is converted to premultiplied alpha before it is set. The material must
        // already exist, or !! throws.
        joint.lineRenderer.material!!.setColor("baseColor", Setting.color.toPremultiplied())

        // ボーンの向きは +X から -90 度（上向き）を基準にする
        bone.transform.position.set(form.originX, form.originY, z)
        // For example, angle_forRotation 30 gives a rotation of -60 degrees about z.
        bone.transform.eulerAngles.z = form.angle_forRotation - 90
        bone.transform.scale.set(length, length, 1f)
        bone.lineRenderer.lineWidth = Setting.lineWidth
        bone.lineRenderer.material!!.setColor("baseColor", Setting.color.toPremultiplied())
    }

    /**
     * 設定
     */
    @Suppress("MemberVisibilityCanPrivate")
    object Setting {

        /**
         * Multiplies only the drawn bone length. The inspector range is 0 to 1000.
         */
        @FloatDef(min = 0f, max = 1000f, sliderStep = 0.01f, order = 100)
        var lengthScale = 1f

        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 110)
        var lineWidth = 2f

        /**
         * Joint circle radius, applied as the joint's x and y scale.
         */
        @FloatDef(min = 0f, max = 100f, sliderStep = 0.1f, order = 120)
        var jointRadius = 8f

        @ObjectDef(order = 130)
        var color = CColor(1f, 0.5f, 0f, 1f)

        /** 描く奥行き */
        var z = 10f
    }

    private companion object {
        /**
         * Half the base width relative to a bone length of 1. After scaling, the base is 16% of
         * the bone length.
         */
        const val BONE_HALF_WIDTH = 0.08f
    }
}
