/*
 * Process-wide settings for highlighting a selected art mesh: two on/off flags, the line and point
 * styles, and which parts (edges, points) to show.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor

/**
 * 選んだアートメッシュの表示（輪郭と頂点）の設定と、表示の切り替え。
 */
object DrawEntity_ArtMesh_Selection {

    /** 選んだアートメッシュを強調して描くとき true */
    @Volatile
    var isArtMeshSelected: Boolean = true
        /**
         * The flag is volatile and has a private setter, so writes go through setArtMeshSelected
         * and reads on other threads see the latest value; isArtMeshOption below works the same
         * way.
         */
        private set

    /** 選んだアートメッシュの頂点と辺も描くとき true */
    @Volatile
    var isArtMeshOption: Boolean = true
        private set

    fun setArtMeshSelected(selected: Boolean) {
        isArtMeshSelected = selected
    }

    fun setArtMeshOption(selected: Boolean) {
        isArtMeshOption = selected
    }

    /** 選んだアートメッシュの描き方 */
    object SelectionSetting {
        @ObjectDef(order = 100)
        var lineColor: CColor = CColor(1f, 0.3f, 0.3f, 0.8f)

        /**
         * The width is limited to 0..10 by its FloatDef.
         */
        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 110)
        var lineWidth: Float = 1f

        @ObjectDef(order = 120)
        var pointColor: CColor = CColor(1f, 0.3f, 0.3f, 1f)

        @ObjectDef(order = 130)
        var selectedPointColor: CColor = CColor(1f, 1f, 0f, 1f)

        @FloatDef(min = 0f, max = 20f, sliderStep = 0.1f, order = 140)
        var pointSize: Float = 5f
    }

    /** 何を表示するか */
    object SelectionDisplaySetting {
        /**
         * Returns this same singleton, for callers that expect an instance accessor.
         */
        val instance get() = this

        /** 選んだアートメッシュの三角形の辺を描く */
        @BooleanDef(order = 100)
        var showEdges: Boolean = true

        /** 選んだアートメッシュの頂点を描く */
        @BooleanDef(order = 110)
        var showPoints: Boolean = true
    }
}
