/*
 * Draws a mesh under editing as three child line entities: triangle edges, unselected points and
 * selected points. All three sit on the Front sorting layer so they appear over the meshes'
 * textures. update rebuilds every segment list from the mesh on each call and turns the entity on,
 * while updateAsDisabled only turns it off. Points are drawn as square outlines sized by
 * EditSetting.pointSize. Colors come from a Style, and activeStyle and inactiveStyle build one
 * from the current EditSetting values.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.doc.selection.IPointRef
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.GEditableMeshSelection
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.graphics3d.entity.Entities
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor

/**
 * メッシュエディタで編集中のメッシュ（辺と頂点）を描く。頂点は小さな四角の輪郭で、選んだ頂点は
 * 別の色で描く。
 */
class DrawEntity_EditableMesh(name: String) : GEntity(name) {

    /** 描き方 */
    class Style(val edgeColor: CColor, val pointColor: CColor, val selectedPointColor: CColor)

    /**
     * Each child takes a flat list of segment end points, two per segment.
     */
    private val edges = GSimpleLinesEntity("$name Edges", BuiltinShaders.simpleLine)
    private val points = GSimpleLinesEntity("$name Points", BuiltinShaders.simpleLine)
    private val selectedPoints = GSimpleLinesEntity("$name Selected Points", BuiltinShaders.simpleLine)

    init {
        Entities.add(children, edges)
        Entities.add(children, points)
        Entities.add(children, selectedPoints)
        setIgnoreGroupRenderer(true)
        // drawn over the meshes' textures
        listOf(edges, points, selectedPoints).forEach { it.lineRenderer.sortingLayer = SortingLayer.Front }
    }

    /**
     * 編集中のメッシュ [mesh] を描く。[drawIndex] は何番目に描くメッシュかで、奥行きをずらす。
     */
    fun update(actionPack: Any?, source: CArtMeshSource, mesh: GEditableMesh2, selection: GEditableMeshSelection, style: Style, drawIndex: Int) {
        isEnabled = true
        // Each further mesh sits 0.01 deeper. With the default z of 20, drawIndex 3 draws at
        // 20.03.
        val z = EditSetting.z + drawIndex * 0.01f
        val edgeSegments = ArrayList<GVector2>()
        for (e in mesh.getEdges()) {
            // Edges with an endpoint index outside the point list are skipped rather than failing.
            val a = mesh.points.getOrNull(e.index1) ?: continue
            val b = mesh.points.getOrNull(e.index2) ?: continue
            edgeSegments += GVector2(a.x, a.y)
            edgeSegments += GVector2(b.x, b.y)
        }
        edges.setLineSegments(edgeSegments, z)
        setColor(edges, style.edgeColor, EditSetting.lineWidth)

        // Only MeshPointRef2 entries count as selected; other point references in the selector are
        // ignored.
        val selected = selection.pointSelector.selectedPoints.mapNotNull { (it as? MeshPointRef2)?.index }.toSet()
        // Every existing point not in the selected set is drawn in pointColor, so each point lands
        // in exactly one of the two lists.
        points.setLineSegments(squares(mesh, (mesh.points.indices).filter { it !in selected }), z)
        setColor(points, style.pointColor, EditSetting.lineWidth)
        selectedPoints.setLineSegments(squares(mesh, selected.toList()), z)
        setColor(selectedPoints, style.selectedPointColor, EditSetting.lineWidth)
    }

    /** 編集できない状態として隠す */
    fun updateAsDisabled() {
        isEnabled = false
    }

    private fun squares(mesh: GEditableMesh2, indices: List<Int>): List<GVector2> {
        // h is half the side length. Example: pointSize 6 gives h = 3, so a point at (10, 10) gets
        // corners (7,7), (13,7), (13,13), (7,13).
        val h = EditSetting.pointSize * 0.5f
        val ret = ArrayList<GVector2>(indices.size * 8)
        for (i in indices) {
            val p = mesh.points.getOrNull(i) ?: continue
            val c = listOf(GVector2(p.x - h, p.y - h), GVector2(p.x + h, p.y - h), GVector2(p.x + h, p.y + h), GVector2(p.x - h, p.y + h))
            // The four sides are each stored as a start/end pair, which is why the list reserves 8
            // entries per point.
            for (k in 0..3) {
                ret += c[k]
                ret += c[(k + 1) % 4]
            }
        }
        return ret
    }

    private fun setColor(entity: GSimpleLinesEntity, color: CColor, width: Float) {
        entity.lineRenderer.lineWidth = width
        // The material must already exist, because !! throws otherwise. The color is premultiplied
        // before it is set.
        entity.lineRenderer.material!!.setColor("baseColor", color.toPremultiplied())
    }

    /** メッシュの編集の表示の設定 */
    @InspectableClass
    object EditSetting {
        @ObjectDef(order = 100)
        var edgeColor: CColor = CColor(0.2f, 0.8f, 1f, 0.9f)

        @ObjectDef(order = 110)
        var pointColor: CColor = CColor(0.2f, 0.8f, 1f, 1f)

        @ObjectDef(order = 120)
        var selectedPointColor: CColor = CColor(1f, 0.2f, 0.2f, 1f)

        @ObjectDef(order = 130)
        var inactiveColor: CColor = CColor(0.6f, 0.6f, 0.6f, 0.5f)

        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 140)
        var lineWidth: Float = 1f

        @FloatDef(min = 0f, max = 30f, sliderStep = 0.1f, order = 150)
        var pointSize: Float = 6f

        /** 描く奥行き */
        @HideInInspector
        var z: Float = 20f
    }

    /**
     * Each call builds a new Style from EditSetting, so changed settings take effect on the next
     * update.
     */
    companion object {
        /** 編集しているメッシュの描き方 */
        fun activeStyle(): Style = Style(EditSetting.edgeColor, EditSetting.pointColor, EditSetting.selectedPointColor)

        /** 編集していないメッシュの描き方 */
        fun inactiveStyle(): Style = Style(EditSetting.inactiveColor, EditSetting.inactiveColor, EditSetting.inactiveColor)

        /** メッシュの編集の表示の設定 */
        fun getEditSetting(): EditSetting = EditSetting
    }
}
