/*
 * For one parameter row, works out which values carry morph target keys and on which objects, and
 * draws a mark at each of those values. KeyStateInfo puts the keys of the selected objects into
 * AND (every selected object has the key) or OR (only some do). Keys found only on the model's
 * other objects go into NOT. paint draws the base mark at 0 and then the marks of each group.
 * Images are loaded on first use and cached per group and state.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.view.palette.parameter.ui.SingleParameterRowWidget
import com.telvifen.graphics.CImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.CPainter
import kotlin.math.abs

/**
 * パラメータの行に描く、モーフターゲットのキーの印。
 *
 * 選んだオブジェクトのすべてが持つキーは AND、一部が持つキーは OR、モデルのほかのオブジェクトだけが
 * 持つキーは NOT の印になる。
 */
object MorphTargetKeyIcons {
    /** キーを持つオブジェクトの組み合わせ */
    enum class LogicOp { AND, OR, NOT }

    enum class IconState { DEFAULT, HOVERED, SELECTED }

    /** 行の下地の印（0 のキー） */
    object IconSet {
        private val base: CImage by lazy { load("ParamKeyNotLine_Default") }

        fun getIcon(): Any = base
    }

    /** 組み合わせと状態ごとの印 */
    object IconLookup {
        private val images = HashMap<Pair<LogicOp, IconState>, CImage?>()

        /**
         * getOrPut keeps the first image loaded for each pair. The null for NOT with SELECTED is
         * not kept, so that lookup returns null every time without loading anything.
         */
        fun lookup(op: LogicOp, state: IconState): CImage? = images.getOrPut(op to state) {
            val name = when (op) {
                LogicOp.AND -> "ParamKeyAnd"
                LogicOp.OR -> "ParamKeyOr"
                LogicOp.NOT -> "ParamKeyNot"
            }
            val suffix = when (state) {
                IconState.DEFAULT -> "_Default"
                IconState.HOVERED -> "_Hover"
                // NOT のキーは選べないので選択の印は無い
                IconState.SELECTED -> if (op == LogicOp.NOT) return@getOrPut null else "_Selected"
            }
            // Example: OR with HOVERED loads ParamKeyOr_Hover.
            load(name + suffix)
        }
    }

    private fun load(name: String): CImage = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/$name.png"))

    /**
     * パラメータ [paramGuid] のモーフターゲットのキーの、[selectedObjects] とモデル [model] のほかの
     * オブジェクトでの持ち方。
     */
    class KeyStateInfo(model: CModel, selectedObjects: List<ACParameterControllableSource>?, private val paramGuid: CParameterGuid) {
        private val selected = selectedObjects.orEmpty().filter { it.keyformMorphTargetSet.contains(paramGuid) || selectedObjects?.size == 1 }
        private val andKeys = ArrayList<Float>()
        private val orKeys = ArrayList<Float>()
        private val notKeys = ArrayList<Float>()

        init {
            val selectedKeys = selectedObjects.orEmpty().map { it.keyformMorphTargetSet.getKeys(paramGuid) }
            // Keys closer together than EPS are merged by rounding them to EPS steps. Example: 0.5
            // and 0.5004 both round to 500, and only the first is kept.
            val union = selectedKeys.flatten().distinctBy { Math.round(it / EPS) }
            for (k in union) {
                // Example: object A has key 1, and object B has keys 1 and -1. Then 1 is AND and
                // -1 is OR.
                if (selectedKeys.all { keys -> keys.any { abs(it - k) < EPS } }) andKeys.add(k) else orKeys.add(k)
            }
            // Keys on objects outside the selection are dropped when they are near any selected
            // key, so NOT marks only values that no selected object has.
            val others = model.source.allObjects.filter { selectedObjects?.contains(it) != true }
                .flatMap { it.keyformMorphTargetSet.getKeys(paramGuid) }
            others.filter { k -> union.none { abs(it - k) < EPS } }.distinctBy { Math.round(it / EPS) }.forEach { notKeys.add(it) }
        }

        /** 印を描くキーがあるとき true */
        fun isActive(): Boolean = andKeys.isNotEmpty() || orKeys.isNotEmpty() || notKeys.isNotEmpty()

        /** 選んだオブジェクトがモーフターゲットを持つとき、もとの形（0）のキーもある */
        fun hasZeroKey(): Boolean = selected.any { it.keyformMorphTargetSet.contains(paramGuid) }

        fun andValues(): List<Float> = andKeys

        fun orValues(): List<Float> = orKeys

        fun notValues(): List<Float> = notKeys

        /** 値 [value] のキーの組み合わせ（0 は選んだものがみな持つので AND） */
        fun logicOpAt(value: Float): LogicOp = when {
            // Value 0 is AND when a selected object has a morph target for this parameter,
            // otherwise NOT.
            abs(value) < EPS -> if (hasZeroKey()) LogicOp.AND else LogicOp.NOT
            andKeys.any { abs(it - value) < EPS } -> LogicOp.AND
            orKeys.any { abs(it - value) < EPS } -> LogicOp.OR
            else -> LogicOp.NOT
        }
    }

    /** パラメータの行 [widget] にモーフターゲットのキーを描く */
    fun paint(widget: SingleParameterRowWidget, painter: CPainter) {
        val parameter = widget.parameter
        if (!parameter.isMorphTarget) return
        val info = KeyStateInfo(widget.ctrl_Param.model(), widget.selectedObjects, parameter.guid)
        // The base mark at 0 is drawn for every morph target parameter, even one with no keys.
        widget.drawCenteringImage(painter, IconSet.getIcon() as CImage, 0f)
        if (!info.isActive()) return
        // After the zero mark, the NOT, OR and AND marks are drawn in that order, each at its key
        // value.
        if (info.hasZeroKey()) IconLookup.lookup(info.logicOpAt(0f), IconState.DEFAULT)?.let { widget.drawCenteringImage(painter, it, 0f) }
        info.notValues().forEach { v -> IconLookup.lookup(LogicOp.NOT, IconState.DEFAULT)?.let { widget.drawCenteringImage(painter, it, v) } }
        info.orValues().forEach { v -> IconLookup.lookup(LogicOp.OR, IconState.DEFAULT)?.let { widget.drawCenteringImage(painter, it, v) } }
        info.andValues().forEach { v -> IconLookup.lookup(LogicOp.AND, IconState.DEFAULT)?.let { widget.drawCenteringImage(painter, it, v) } }
    }

    /**
     * Tolerance used both to match key values and to merge them.
     */
    private const val EPS = 0.001f
}
