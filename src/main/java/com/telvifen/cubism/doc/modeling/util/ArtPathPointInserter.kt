package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPoint
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CFloatColor

/**
 * Inserts a control point midway between neighbouring control points of the selected art paths,
 * in every keyform (each keyform gets the midpoint of its own two points; width, opacity and
 * colour are averaged).
 */
object ArtPathPointInserter {

    /**
     * @param selectedOnly only between two neighbouring points that are both selected; otherwise
     *        between all neighbouring points (and between the last and the first of a closed path)
     */
    fun insert(main: CModelingEditMode_Main, pack: CECompletePack, selectedOnly: Boolean) {
        val model = main.currentModel ?: return
        val paths = main.selector.getAllSelectedObjects(model).filterIsInstance<CArtPath>()
        if (paths.isEmpty()) return
        val selectedIds = main.selector.getSelectedPoints().mapNotNull { (it as? ArtPathPointRef)?.sourcePoint?.ctrlPtId }.toSet()
        // With selectedOnly and no selected point nothing is inserted and no edit is begun.
        if (selectedOnly && selectedIds.isEmpty()) return
        val name = Messages.identity("Insert Art Path Points")
        val undo = main.beginEdit(name)
        for (path in paths) {
            val source = path.source
            // The first keyform gives the point count and the pairs; a keyform with another count
            // is left unchanged.
            val base = source.keyforms.firstOrNull()?.positions ?: continue
            val n = base.size
            if (n < 2) continue
            val segments = if (source.isClosed) n else n - 1
            val pairs = (0 until segments).filter { i ->
                !selectedOnly || (base[i].ctrlPtId in selectedIds && base[(i + 1) % n].ctrlPtId in selectedIds)
            }
            if (pairs.isEmpty()) continue
            undo += source.handler.createUndo_forAllEdit(name)
            // Each inserted point gets one new id shared by all keyforms.
            val ids = pairs.map { CArtPathPoint(source.guid).ctrlPtId }
            for (form in source.keyforms) {
                val positions = form.positions
                if (positions.size != n) continue
                // From the last pair backwards, so that the indices of the earlier pairs stay valid.
                for (k in pairs.indices.reversed()) {
                    val a = positions[pairs[k]]
                    val b = positions[(pairs[k] + 1) % n]
                    val p = CArtPathPoint(source.guid)
                    p.ctrlPtId = ids[k]
                    val pa = a.curvePointPosition.point
                    val pb = b.curvePointPosition.point
                    // Example: (0, 0) and (4, 2) give (2, 1).
                    p.curvePointPosition.point = GVector2((pa.x + pb.x) / 2f, (pa.y + pb.y) / 2f)
                    p.width = (a.width + b.width) / 2f
                    p.opacity = (a.opacity + b.opacity) / 2f
                    p.color = CFloatColor((a.color.r + b.color.r) / 2f, (a.color.g + b.color.g) / 2f,
                        (a.color.b + b.color.b) / 2f, (a.color.a + b.color.a) / 2f)
                    // For the closing pair the point goes at index n, after the last point.
                    positions.add(pairs[k] + 1, p)
                }
            }
        }
        main.endEdit {
            main.doc.modelSource.updateModelInstances()
            pack.repaintCanvas()
        }
    }
}
