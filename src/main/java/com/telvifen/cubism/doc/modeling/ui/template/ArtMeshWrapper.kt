/*
 * Wraps one art mesh of a template model so that editing views can read its id, guid, draw order,
 * bounds and editable mesh, and can test hits and fetch textures. On construction, calculateBounds
 * scans the mesh's calculated points once, mapping each through transform when that is set, and
 * records min/max corners and the mean point. Textures are made on demand by the source's handler
 * and kept per index for the life of the wrapper. isValid checks the source's geometry and
 * keyforms without changing anything.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import text.LogText
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.ArtMeshHandler
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CAffine
import com.telvifen.type.CDrawableGuid
import com.telvifen.util.DebugUtil
import com.telvifen.util.boundingRect
import com.telvifen.util.log.LogHelper

class ArtMeshWrapper constructor(val model: ModelTemplate, val source: CArtMeshSource, val artMesh: CArtMesh) {

    /**
     * The extremes start at infinity so that the first point replaces them; with no points they
     * stay infinite.
     */
    private var minX = Float.POSITIVE_INFINITY
    private var minY = Float.POSITIVE_INFINITY
    private var maxX = Float.NEGATIVE_INFINITY
    private var maxY = Float.NEGATIVE_INFINITY
    /**
     * Both hold coordinate sums during the scan and become the mean after the division; with no
     * points, 0F / 0 gives NaN.
     */
    private var centerX = 0F
    private var centerY = 0F
    private var transform: CAffine? = null
    private val textureCache = HashMap<Int, CWritableImage>()

    val drawableId: CDrawableId get() = artMesh.id
    val drawableGuid: CDrawableGuid get() = artMesh.guid
    val bounds: GRectF
        get() = artMesh.calculatedForm.positions.boundingRect()

    val drawOrder: Int get() = artMesh.relativeDrawOrder
    val editableMesh2: GEditableMesh2
        get() = (source as ACParameterControllableSource).extensions.find { it is CEditableMeshExtension }!!.let { it as CEditableMeshExtension }.editableMesh


    init {
        calculateBounds()
    }

    /**
     * The extremes are only widened. For example, points (0,0) and (2,4) give min (0,0), max (2,4)
     * and center (1,2).
     */
    fun calculateBounds() {
        val positions = artMesh.calculatedForm.allPointRef
        GVector2()

        for (i in 0 until positions.size) {
            val scaledPoint = positions[i].pos
            val point = transform?.transform(scaledPoint) ?: scaledPoint

            if (point.x < minX) {
                minX = point.x
            }
            if (point.y < minY) {
                minY = point.y
            }
            if (point.x > maxX) {
                maxX = point.x
            }
            if (point.y > maxY) {
                maxY = point.y
            }

            centerX += point.x
            centerY += point.y
        }

        centerX /= positions.size
        centerY /= positions.size
    }

    /**
     * テクスチャの取得
     * @param textureIndex	テクスチャインデックス
     * @return				テクスチャ
     */
    fun getTexture(textureIndex: Int): CWritableImage {
        // The first request for an index asks the handler to create the image; later requests
        // return that same cached object.
        if (textureCache[textureIndex] == null) {
            textureCache[textureIndex] = source.handler.createTexture(textureIndex)
        }
        return textureCache[textureIndex]!!
    }

    fun containsPoint(point: GVector2): Boolean {
        val hit = ArtMeshHandler.hitTest(artMesh, point)
        // hitTest yields null when the point misses the mesh.
        return hit != null
    }


    /**
     * textureIndex is not used: the result is always containsPoint, and in developer mode a fixed
     * message is logged first.
     */
    fun containsInTexture(point: GVector2, textureIndex: Int): Boolean {
        if (DebugUtil.developerMode) {
            LogHelper.log(LogText.of("################# \u672a\u5b9f\u88c5\u3000containsInTexture() #################"))
        }
        return containsPoint(point)
    }

    fun isValid(): Boolean {
        try {
            // Any exception from verify makes the mesh invalid instead of propagating.
            source.verify(true)
        } catch (e: Exception) {
            return false
        }

        if (source.positions.isEmpty()) return false
        if (source.indices.isEmpty()) return false
        for (keyform in source.keyforms) {
            // Each keyform needs one position per source position; a source with 4 points and a
            // keyform with 3 fails.
            if (keyform.positions.isEmpty() || keyform.positions.size != source.positions.size) return false
        }
        return true
    }
}
