/*
 * Copies the parameter bookmarks of one linked track onto every other track, in any scene, that
 * links the same resource. It first resolves the source scene, track and resource, then collects
 * the source key objects and the target tracks, and shows a yes/no dialog with the counts. Only on
 * yes does it add new key objects through each target scene's handler. Each new key object is a
 * re-initialized copy whose positions are mapped from the source track's space into the target
 * track's, each taken at its track's start frame.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Linked
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyObject
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.transform
import com.telvifen.graphics3d.type.multiply
import com.telvifen.type.CAffine
import com.telvifen.type.CResourceGuid
import com.telvifen.type.CSceneGuid
import com.telvifen.type.CTrackGuid
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.util.UUOption

object ParameterBookmarkCopier {

    fun copyBookmarks(
            animation: CAnimation,
            sceneGuid: CSceneGuid,
            trackGuid: CTrackGuid
    ) {
        // An unknown scene GUID shows an error and stops before anything changes.
        val source = animation.scenes.firstOrNull { it.guid == sceneGuid }?: run {
            UUOption.showError(
                    Messages.translate("CUB3-3323")
            )
            return
        }

        // A track GUID that is not in the scene, or a track without bookmarks, throws here.
        val source1 = source.getTrackSource(trackGuid)!!
        val parameterBookmarkHolder = source1 as IParameterBookmarkHolder
        // Only linked tracks have a resource GUID; any other track stops here with an error.
        val resourceGuid = this.getResourceGuid(parameterBookmarkHolder) ?: run {
            UUOption.showError(
                    Messages.translate("CUB3-3324")
            )
            return
        }
        val keyObjectList = source.parameterBookmarkCarrierTrackSet.getKeyObjectList(trackGuid)
        if (keyObjectList.isEmpty()) {
            UUOption.showInformation(
                    Messages.translate("CUB3-3325")
            )
            return
        }
        // Targets are the holders in all scenes that share the resource, minus the source track
        // itself, compared by track GUID.
        val holders = animation.scenes.flatMap {
            it.allTracks.filterIsInstance<IParameterBookmarkHolder>().filter { holder ->
                this.getResourceGuid(holder) == resourceGuid && parameterBookmarkHolder.trackGuid != holder.trackGuid
            }
        }
        val tracks = holders.map {
            Pair(it.trackSource.sceneSource, it.trackGuid)
        }
        if (tracks.isEmpty()) {
            UUOption.showInformation(
                    Messages.translate("CUB3-3326")
            )
            return
        }

        val vBox = CVBox().apply {
            +CLabel(Messages.translate("CUB3-3327"))
            +CHBox().apply {
                +CSpacer(10)
                +CLabel(Messages.translate("CUB3-3328"))
                +CLabel(tracks.size.toString())
            }
            +CHBox().apply {
                +CSpacer(10)
                +CLabel(Messages.translate("CUB3-3329"))
                +CLabel(keyObjectList.size.toString())
            }
            +CLabel(Messages.translate("CUB3-3330"))
        }

        // Nothing is added unless the user answers yes.
        if (UUOption.confirmYesNoComponent(vBox.jComponent)) {
           this.applyBookmarks(parameterBookmarkHolder, keyObjectList, tracks)
        }
    }

    private fun applyBookmarks(
            sourceHolder: IParameterBookmarkHolder,
            keyObjectList: List<CustomListKeyObject>,
            tracks: List<Pair<CSceneSource, CTrackGuid>>
    ) {

        // The source is always sampled at its own start frame.
        val sourcePos = FramePos(sourceHolder.trackSource.start)

        keyObjectList.forEach { keyObject ->
            val logicalToTrackTransform = (sourceHolder.trackSource.getLogicalToTrackTransform(sourcePos) ?: CAffine())
            val pixelSize = sourceHolder.trackSource.sceneSource.canvas.pixelSize
            // Built from the source canvas pixel size and a half-unit offset; for a 1920x1080
            // canvas the scale factors are 1920 and 1080.
            val gMatrix = multiply(GMatrix44.scale(pixelSize.width.toFloat(), pixelSize.height.toFloat(), 1.0f),
                    GMatrix44.translate(0.5f, 0.5f, 0.0f))
            tracks.forEach { pair ->
                val source = pair.first
                val guid = pair.second
                // A target that is not a bookmark holder is skipped, and the loop moves on to the
                // next track.
                val targetHolder = (source.getTrackSource(guid)) as? IParameterBookmarkHolder ?: return@forEach
                // A target that already has a label with the same parameter list is skipped, so
                // repeating the copy adds no duplicates.
                val isContains = targetHolder.bookMarkLabelSet.labels.firstOrNull { it.isSameParamList(keyObject) } != null
                if (isContains.not()) {
                    val newKeyObject = ParameterBookmarkCopier.createKeyObject(source, guid, keyObject, logicalToTrackTransform, gMatrix)
                    source.handler.addKeyObject(newKeyObject)
                }
            }
        }
    }

    fun createKeyObject(
            trackSource: CSceneSource,
            sourceTrackGuid: CTrackGuid,
            sourceObject: CustomListKeyObject,
            logicalToTrackTransform: CAffine,
            logicalTrackToViewMatrix: GMatrix44
    ): CustomListKeyObject {

        // Throws if the GUID is missing from the scene or the track holds no bookmarks.
        val trackHolder = trackSource.getTrackSource(sourceTrackGuid)!! as IParameterBookmarkHolder
        val newKeyObject = CustomListKeyObject()
        // 既存キーを移植
        newKeyObject.reinit(sourceObject, CopyParam.create())
        // ソーストラックGUID上書き
        newKeyObject.ownerTrackGuid = trackHolder.trackGuid
        // 移植先の作業コンテキスト(フレーム)
        val framePos = FramePos(trackHolder.trackSource.start)
        // ソースのキャンバス座標
        val canvasPos = sourceObject.canvasPosition
        // ロジカル座標へ
        val logicalPos = logicalToTrackTransform.transformPoint(canvasPos)
        // 移植先ロジカル座標
        val destLogicalPos = trackHolder.trackSource.getTrackToLogicalTransform(framePos).transformPoint(logicalPos)
        // 移植先キャンバス座標
        val pixelSize = trackHolder.trackSource.sceneSource.canvas.pixelSize
        // Uses the same scale and offset as the caller's matrix, but from the target canvas, and
        // then inverts it.
        val logicalToViewMatrix = multiply(GMatrix44.scale(pixelSize.width.toFloat(), pixelSize.height.toFloat(), 1.0f),
                GMatrix44.translate(0.5f, 0.5f, 0.0f)
        ).inverse()
        // ソースのビュー座標からソースのロジカル座標へ
        val vp = sourceObject.viewPosition
        // The view position passes through the caller's matrix, the source transform, the target
        // track-to-logical transform, and then this inverse.
        val localViewPos = logicalTrackToViewMatrix.transform(vp.toVector3())
        val localLogicalPos = logicalToTrackTransform.transformPoint(localViewPos.xy)
        val vlp = trackHolder.trackSource.getTrackToLogicalTransform(framePos).transformPoint(localLogicalPos)
        val destViewPos = logicalToViewMatrix.transform(vlp.toVector3()).xy
        // The stored canvas position is the source canvas point after the source and target
        // transforms, without going through either canvas matrix.
        newKeyObject.canvasPosition = destLogicalPos
        newKeyObject.viewPosition = destViewPos
        return newKeyObject
    }

    /**
     * Returns null for tracks that are not linked, which keeps them out of both the source and
     * target roles.
     */
    private fun getResourceGuid(holder: IParameterBookmarkHolder): CResourceGuid? {
        val source = holder.trackSource
        val track = source as? ICMvTrack_Linked<*> ?: return null
        return track.resourceGuid
    }

}
