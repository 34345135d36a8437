/*
 * Camera entity holding the values a renderer needs: pixel size, pixel-to-world and DPI scales,
 * projection matrix, background colour, optional render target, clip distances and a
 * culling-inversion flag. The annotations expose these to the inspector, sorted by their order
 * values. The world-to-camera matrix is derived from the entity's transform rather than stored.
 * setupCamera2d_testImpl fills in position, clips and an orthographic projection together.
 */
package com.telvifen.graphics3d

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.texture.GRenderTexture
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.type.CColor

class GCamera(name: String = "Untitled Camera") : GEntity(name) {
    @IntDef(order = 100)
    var pixelWidth = 0

    @IntDef(order = 150)
    var pixelHeight = 0

    @FloatDef(order = 151)
    var scalePixelToWorld = 1.0f

    @FloatDef(order = 152)
    var dpiScale = 1.0f

    @ObjectDef(order = 200)
    var projectionMatrix: GMatrix44 = GMatrix44()

    @ObjectDef(order = 250)
    val worldToCameraMatrix: GMatrix44
        get() {
            return this.transform.localToWorldMatrix.invert(null)
        }

    @ObjectDef(order = 350)
    var backgroundColor: CColor = CColor.defaultColor()

    @ObjectDef(order = 400)
    var targetTexture: GRenderTexture? = null

    @FloatDef(order = 450)
    var farClip = 1000.0f

    @FloatDef(order = 500)
    var nearClip = 30.0f

    /**
     * カリング機能を反転する
     */
    @BooleanDef(name = "#-#カリングの反転", order = 600)
    var invertCulling: Boolean = false

    /**
     * Moves the camera to z = camerazPos and sets an orthographic projection centred on the
     * origin. For example, a 200×100 rect gives left −100, right 100, bottom −50 and top 50,
     * between the given near and far clips.
     */
    fun setupCamera2d_testImpl(
        boundsRect: GRectF,
        camerazPos: Float = 100f,
        nearClip: Float = 30f,
        farClip: Float = 1000f
    ) {
        this.transform!!.position.z = camerazPos
        // The parameters shadow the properties of the same name, so `this.` is needed to store
        // them. setOrtho below then reads the stored values.
        this.nearClip = nearClip
        this.farClip = farClip
        projectionMatrix!!.setOrtho(
            /*left=*/
            -boundsRect.width * 0.5f,  /*right=*/
            boundsRect.width * 0.5f,  /*bottom=*/
            -boundsRect.height * 0.5f,  /*top=*/
            boundsRect.height * 0.5f,  /*zNear=*/
            this.nearClip,  /*zFar=*/
            this.farClip
        )
    }

    /**
     * Returns only the class name, not the entity's name.
     */
    override fun toString(): String {
        return javaClass.simpleName
    }

    /**
     * Pairs a matrix with a label so it can appear as a node in the inspector tree. The name is
     * hidden from the inspector and passed to TreeAccess along with this wrapper.
     */
    class MatrixWrapper(
        @property:HideInInspector val name: String,
        val matrix: GMatrix44
    ) : ICTreeAccessible {

        // region: ICTreeAccessible ==========================
        override val treeAccess = TreeAccess(this, name)

        // endregion: ICTreeAccessible ==========================

    }

    companion object
}
