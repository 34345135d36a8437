package com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters

import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.setting.AppSetting.AnimationSetting.ParameterBookmarkSetting.BookmarkLabelControlType
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CArrayList
import com.telvifen.type.CPoint
import com.telvifen.type.CTrackGuid
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable

/**
 * パラメータブックマークのラベル: a named list of parameters of the model of a track
 * ([ownerTrackGuid]), shown as a label at [canvasPosition] on the canvas (or [viewPosition] in the
 * view, -0.5..0.5 across it) that opens a window of those parameters.
 */
@SerializableClass
class CustomListKeyObject() : ICopyable {

    /**
     * Shown as the label's text and the window title; it is taken from the adapter's name or the
     * drawable's name or ID.
     */
    @Serialize
    var title: String = ""

    @Serialize
    val paramIdList: CArrayList<CParameterId> = CArrayList()

    @Serialize
    var ownerTrackGuid: CTrackGuid = CTrackGuid.none()

    /** Position on the canvas of the scene. */
    @Serialize
    var canvasPosition: GVector2 = GVector2()

    /** Position in the view (-0.5..0.5 across it). */
    @Serialize
    var viewPosition: GVector2 = GVector2()

    /** Where the window of the bookmark was last shown (null before it was shown). */
    @Serialize
    var lastWindowPos: CPoint? = null

    /** A bookmark of the parameters of [adapter]. */
    constructor(adapter: ParameterBookmarkAdapter) : this() {
        title = adapter.name
        paramIdList.addAll(adapter.collectParamIds())
        ownerTrackGuid = adapter.holder.trackGuid
    }

    /**
     * A bookmark of the parameters that move [sampleObj] (its keyforms'), named after it and placed
     * at its middle.
     */
    constructor(sampleObj: ACDrawable, holder: IParameterBookmarkHolder, viewContext: CEViewContext) : this() {
        title = sampleObj.source.nameOrIdString
        val parameters = holder.modelSource.parameterSourceSet
        // A binding whose parameter guid is not in the model's parameter set is dropped. distinct
        // keeps one entry for a parameter that several bindings use.
        sampleObj.source.keyformGridSource.keyformBindings
            .mapNotNull { parameters[it.parameterGuid]?.id }
            .distinct()
            .forEach { paramIdList.add(it) }
        ownerTrackGuid = holder.trackGuid
        val points = sampleObj.calculatedForm.allPointRef.map { it.pos }
        // A drawable with no points keeps the default canvas position. Otherwise the label sits at
        // the mean of the points, e.g. (100,0),(300,400) gives (200,200).
        if (points.isNotEmpty()) {
            canvasPosition = GVector2(points.map { it.x }.average().toFloat(), points.map { it.y }.average().toFloat())
        }
        val size = holder.trackSource.sceneSource.canvas.pixelSize
        // The view position follows from the canvas position through the canvas size, e.g.
        // (750,200) on 1000×800 gives (0.25,-0.3).
        viewPosition = canvasToView(canvasPosition, size.width.toFloat(), size.height.toFloat())
    }

    /**
     * After the place of the labels was changed from [oldType]: the position of the new place is
     * worked out from that of the old one (canvas positions and view positions are kept in step
     * through the size of the scene's canvas).
     */
    fun updateLabelPositionFromOldPosSetting(oldType: BookmarkLabelControlType, viewContext: CEViewContext) {
        // Positions change only for a scene document; for any other document both are left as they
        // are.
        val scene = (viewContext.doc as? com.telvifen.cubism.doc.animation.CSceneDocument)?.sceneSource ?: return
        val size = scene.canvas.pixelSize
        val w = size.width.toFloat()
        val h = size.height.toFloat()
        // The old place is the source of truth. Canvas or track placements convert canvas to view;
        // any other placement converts view to canvas.
        if (oldType == BookmarkLabelControlType.ON_CANVAS || oldType == BookmarkLabelControlType.ON_TRACK) {
            viewPosition = canvasToView(canvasPosition, w, h)
        } else {
            // This is the inverse of canvasToView, e.g. (0.25,-0.3) on 1000×800 gives (750,200).
            canvasPosition = GVector2((viewPosition.x + 0.5f) * w, (viewPosition.y + 0.5f) * h)
        }
    }

    /**
     * A zero width or height gives 0 (the middle) on that axis instead of a float division by
     * zero.
     */
    private fun canvasToView(p: GVector2, w: Float, h: Float): GVector2 =
        GVector2(if (w != 0f) p.x / w - 0.5f else 0f, if (h != 0f) p.y / h - 0.5f else 0f)

    override fun deepCopy(param: CopyParam): CustomListKeyObject = CustomListKeyObject().also { it.reinit(this, param) }

    /**
     * The source must be a CustomListKeyObject; any other type makes the cast throw.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CustomListKeyObject
        title = src.title
        // The list is cleared first, so reinit replaces the parameters instead of appending to
        // them.
        paramIdList.clear()
        paramIdList.addAll(src.paramIdList)
        ownerTrackGuid = src.ownerTrackGuid
        // Fresh vectors, so the copy and the source hold different vector objects.
        canvasPosition = GVector2(src.canvasPosition.x, src.canvasPosition.y)
        viewPosition = GVector2(src.viewPosition.x, src.viewPosition.y)
        lastWindowPos = src.lastWindowPos
    }

    override fun toString(): String = "CustomListKeyObject($title)"

    /** Whether [other] bookmarks the same parameters (in any order). */
    fun isSameParamList(other: CustomListKeyObject): Boolean = paramIdList.toSet() == other.paramIdList.toSet()
}
