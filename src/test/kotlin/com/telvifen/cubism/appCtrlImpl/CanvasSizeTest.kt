package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.appCtrlImpl.ui.AnchorSelector.AnchorLayout.AnchorPosition
import com.telvifen.cubism.appCtrlImpl.ui.CanvasSizeUi.AnchorLayout.Anchor
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.process.psd.CEPsdImport_Import
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage

/** Modeling > Canvas Size: the new size, the anchor the model keeps its place at, and undo. */
class CanvasSizeTest {

    @Test
    fun theAnchorDecidesHowFarTheModelMoves() {
        fun x(p: AnchorPosition, from: Int, to: Int) = calcOffsetX(Anchor(p), from, to)
        fun y(p: AnchorPosition, from: Int, to: Int) = calcOffsetY(Anchor(p), from, to)
        assertEquals(listOf(0.0, 20.0, 40.0), listOf(
            x(AnchorPosition.CENTER_WEST, 100, 140), x(AnchorPosition.NORTH_CENTER, 100, 140), x(AnchorPosition.SOUTH_EAST, 100, 140)))
        assertEquals(listOf(0.0, 20.0, 40.0), listOf(
            y(AnchorPosition.NORTH_EAST, 100, 140), y(AnchorPosition.CENTER_WEST, 100, 140), y(AnchorPosition.SOUTH_CENTER, 100, 140)))
        // a smaller canvas moves the model back
        assertEquals(-40.0, x(AnchorPosition.NORTH_EAST, 140, 100))
    }
}
