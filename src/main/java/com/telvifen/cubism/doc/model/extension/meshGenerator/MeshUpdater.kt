/*
 * Regenerates an art mesh's geometry from the alpha of its model-image texture and writes the
 * result back into that art mesh. Settings are copied from the generator extension into a
 * polygon-maker setting. A cached polygon-maker session is then reused or rebuilt, and generation
 * runs either on the caller's thread or as a submitted task. The traced regions become an editable
 * mesh in canvas coordinates. On the UI thread, the art mesh is then remapped and verified, and
 * the finish callback runs, under a lock on the art mesh. The cancel token is checked between most
 * steps, so a cancelled run stops before it touches the art mesh.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInputExtension
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorHelper
import com.telvifen.flags.FeatureFlagsC
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.image.polygonMaker2.PolygonMaker2_Setting
import com.telvifen.graphics.image.polygonMaker2.PolygonMakerSession
import com.telvifen.graphics.image.polygonMaker2.Region
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.MEdge
import com.telvifen.graphics3d.editableMesh.MPoint2
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.util.Profiler
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.cancel.CancelToken
import com.telvifen.util.log.AppLogger
import app.text.Messages

import java.awt.geom.AffineTransform
import java.awt.geom.Point2D

import jp.lanlanex.framework.exception.CanceledException

object MeshUpdater {
    /**
     * Only wraps applyMeshUpdate in a profiler section, so whether finish runs is decided entirely
     * further down.
     */
    fun updateMesh(
        meshGeneratorExt: CMeshGeneratorExtension,
        phase: AdjustmentPhase,
        finish: () -> Unit
    ) {
        Profiler.start("update mesh")
        applyMeshUpdate(meshGeneratorExt, phase, finish)
        Profiler.end("update mesh", 500L)
    }

    /**
     * Turns the extension's settings into a polygon-maker setting, prepares the cache, and starts
     * generation. It returns without calling finish when the texture input is not a model image.
     */
    private fun applyMeshUpdate(
        meshGeneratorExt: CMeshGeneratorExtension,
        phase: AdjustmentPhase,
        finish: () -> Unit
    ) {
        val targetArtMesh = meshGeneratorExt.owner

        if (!MeshUpdater.checkTextureInputMode(targetArtMesh.modelSource)) {
            return
        }

        val possCtrlSrc = targetArtMesh as ACParameterControllableSource
        // The !! throws if the art mesh carries no texture-input extension.
        val textureInputExt = possCtrlSrc.extensions.firstNotNullOfOrNull { it as? CTextureInputExtension }!!
        val textureInput = textureInputExt.currentTextureInputData
        if (textureInput !is CTextureInput_ModelImage) {
            UUOption.instance.showColoredNotice(Messages.translate("CUB3-0234"))
            return
        }
        val src = textureInput.modelImage.filteredImage.image
        // スポットサブセレクションを解除
        targetArtMesh.selection_2.clearSubSelection()
        val setting = PolygonMaker2_Setting()
        val settings = meshGeneratorExt.meshGenerateSetting
        setting.threshAlpha = settings.thresholdAlpha
        val tmpPolygonMinMargin = settings.polygonMinMargin
        val uplim = settings.polygonMargin - 2
        // Clamps the minimum margin into [0, polygonMargin - 2]. For example, with polygonMargin
        // 10, a value of 12 becomes 8 and a value of -3 becomes 0.
        setting.polygonMinMargin = if (tmpPolygonMinMargin < 0) {
            0
        } else if (tmpPolygonMinMargin > uplim) {
            uplim
        } else {
            tmpPolygonMinMargin
        }
        // Densities are stored as inverse squares, so a density of 4 gives 1 / 16 = 0.0625.
        setting._pointOuterDensity1024 = 1.0 / (settings.polygonOuterDensity * settings.polygonOuterDensity)
        setting._pointInnerDensity1024 = 1.0 / (settings.polygonInnerDensity * settings.polygonInnerDensity)
        setting._boundsPolygonInnerMargin1024 = settings.polygonInnerMargin
        setting._boundsPolygonMargin1024 = settings.polygonMargin
        setting._minBoundsPointCount = settings.polygonMinBoundsPt
        setting.pointDensityScale = settings.polygonDensityScale.toDouble()
        val meshGenerateCache = getOrCreateCache(meshGeneratorExt, setting, 0.5f, src)
        // The keyform remapper is rebuilt only in starting or updated phases; other phases reuse
        // the one already held by the cache.
        if (phase.isStartingOrUpdated()) {
            meshGenerateCache.setupKeyformRemapper(targetArtMesh)
        }

        val pm = meshGenerateCache.polygonMaker!!
        pm.setSetting(setting)
        // The session is marked pending only when the alpha threshold differs from the last run.
        // The new value is recorded at once, so a repeat run with the same threshold does not mark
        // it pending again.
        if (meshGeneratorExt.meshGenerateSetting.last_thresholdAlpha != meshGeneratorExt.meshGenerateSetting.thresholdAlpha) {
            pm.setPending(true)
            meshGeneratorExt.meshGenerateSetting.last_thresholdAlpha = meshGeneratorExt.meshGenerateSetting.thresholdAlpha
        }
        // UPDATED_DIRECTLY runs generation on the current thread with async false; every other
        // phase is wrapped in a task named from the art mesh id followed by the phase.
        if (phase == AdjustmentPhase.UPDATED_DIRECTLY) {
            dispatchMeshGeneration(meshGeneratorExt, pm, meshGenerateCache, phase, finish, CancelToken.Default.create(), false)
        } else {
            val tm = ArtMeshItem.Task("${targetArtMesh.id}$phase", true) {
                dispatchMeshGeneration(meshGeneratorExt, pm, meshGenerateCache, phase, finish, CancelToken.Default.create(), async = true)
            }
            ArtMeshItem.submit(tm)
        }
    }

    /**
     * Runs the polygon maker and builds the editable mesh. If runChecked returns false, or the
     * token is cancelled, nothing is applied and finish is never called.
     */
    private fun dispatchMeshGeneration(
        meshGeneratorExt: CMeshGeneratorExtension,
        pm: PolygonMakerSession,
        meshGenerateCache: MeshGenerateCache,
        phase: AdjustmentPhase,
        finish: () -> Unit,
        cancelToken: CancelToken,
        async: Boolean
    ) {
        val targetArtMesh = meshGeneratorExt.owner
        val invImageTransform = meshGenerateCache.transformTmpImageToRawImage!!
        cancelToken.throwIfCancelled()
        val editableMesh: GEditableMesh2? = if (pm.runChecked(cancelToken)) {
            Profiler.start("generate editable mesh")
            val editableMesh = buildEditableMesh(pm, targetArtMesh, invImageTransform, phase, cancelToken)
            Profiler.end("generate editable mesh", 100L)
            editableMesh
        } else {
            null
        }
        if (editableMesh != null && !cancelToken.isCancelled()) {
            // The async path queues the UI work with invokeLater; the synchronous path goes
            // through invokeAndReturn instead.
            if (async) {
                UiThreads.invokeLater { finishPolygonUpdate(targetArtMesh, meshGenerateCache, editableMesh, cancelToken, finish) }
            } else {
                UiThreads.invokeAndReturn { finishPolygonUpdate(targetArtMesh, meshGenerateCache, editableMesh, cancelToken, finish) }
            }
        }
    }

    /**
     * Builds a fresh editable mesh from the traced regions, reusing the GUID of the art mesh's
     * current editable mesh. It throws if cancelled at any checkpoint.
     */
    private fun buildEditableMesh(
        pm: PolygonMakerSession,
        targetArtMesh: CArtMeshSource,
        invImageTransform: AffineTransform,
        phase: AdjustmentPhase,
        cancelToken: CancelToken
    ): GEditableMesh2 {
        // Without the flag only the first region is used, and first() throws if there are no
        // regions.
        val result: Array<Region> = if (FeatureFlagsC.flagOne) {
            pm.state.result.regions
        } else {
            pm.state.result.regions.first().let { arrayOf(it) }
        }
        cancelToken.throwIfCancelled()

        val possCtrlSrc = targetArtMesh as ACParameterControllableSource
        val textureInputExt = possCtrlSrc.extensions.firstNotNullOfOrNull { it as? CTextureInputExtension }!!
        val textureInput = textureInputExt.currentTextureInputData!!
        val imageTransform = textureInput.inputImageLocalToCanvasTransform

        val possSrcEditableMesh = targetArtMesh as ACParameterControllableSource
        val editableMeshExtension = possSrcEditableMesh.extensions.firstNotNullOfOrNull { it as? CEditableMeshExtension }!!
        val guid = editableMeshExtension.editableMesh.meshGuid
        val editableMesh = GEditableMesh2(guid)

        val tmpPt = Point2D.Float()
        var regionMeshOriginIndex = 0
        val origin_tmpPt = Point2D.Double()
        cancelToken.throwIfCancelled()
        // Points from all regions are appended into one mesh. Each point is mapped from
        // working-image space to raw-image space, then to canvas space.
        for (region in result) {
            val regionPoints = region.vertexArray
            val regionIndexes = region.indexes
            for (v in regionPoints) {
                invImageTransform.transform(v, origin_tmpPt)
                imageTransform.transform(origin_tmpPt, tmpPt)
                editableMesh.addPoint(tmpPt.x, tmpPt.y, MPoint2.PointType.AUTO)
                cancelToken.throwIfCancelled()
            }
            val regionPointCount = regionPoints.size
            // Indexes are read as pairs, and each pair is one edge. They are shifted by the number
            // of points added so far: if the first region had 5 points, a second-region index of 0
            // becomes mesh point 5.
            for (i in 0 until regionIndexes.size / 2) {
                editableMesh.addEdgeIfNotExists(regionIndexes[i * 2] + regionMeshOriginIndex, regionIndexes[i * 2 + 1] + regionMeshOriginIndex, MEdge.EdgeType.NORMAL)
                cancelToken.throwIfCancelled()
            }
            regionMeshOriginIndex += regionPointCount
        }
        cancelToken.throwIfCancelled()
        editableMesh.setPositionUpdated()
        editableMesh.setEdgeUpdated()

        // The results of glPositions and getGlIndices are discarded; both are evaluated here,
        // between cancellation checks, before the mesh reaches the UI thread.
        editableMesh.glPositions
        cancelToken.throwIfCancelled()
        editableMesh.getGlIndices(cancelToken)
        cancelToken.throwIfCancelled()

        return editableMesh
    }

    /**
     * Must run on the event dispatch thread; the assert only fires when assertions are enabled.
     */
    private fun applyMeshToSource(
        meshGenerateCache: MeshGenerateCache,
        targetArtMesh: CArtMeshSource,
        result_editable_mesh: GEditableMesh2,
        cancelToken: CancelToken
    ) {
        val dispatched = UiThreads.isEventDispatchThread
        assert(dispatched)

        // 編集前にCArtMeshをverify
        targetArtMesh.verify(false)
        // A CanceledException returns early, skipping the final verify and the updated flag. Any
        // other exception is printed and processing carries on to verification.
        try {
            MeshEditorHelper.remapSourceMesh(targetArtMesh, result_editable_mesh, meshGenerateCache.keyformRemapper, meshGenerateCache.uvRemapper, cancelToken)
        } catch (e: CanceledException) {
            // cancelされたことを意味する
            return
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // verifyに失敗したらrecoverして再度verify
        try {
            // On a failed verify, recover is attempted once. If the second verify also throws, the
            // exception propagates and the finish callback in finishPolygonUpdate is skipped.
            targetArtMesh.verify(true)
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLogger.error("verify failed !! , try rocover!!")
            targetArtMesh.recover()
            AppLogger.error("verify again!!")
            targetArtMesh.verify(true)
        }

        targetArtMesh.setMeshUpdatedFlag__testImpl()
    }

    /**
     * Lazily creates the cache on the extension and decides whether its polygon-maker session can
     * be kept.
     */
    private fun getOrCreateCache(
        meshGeneratorExt: CMeshGeneratorExtension,
        pms: PolygonMaker2_Setting,
        helperMargin: Float,
        src: CWritableImage
    ): MeshGenerateCache {
        var meshGenerateCache: MeshGenerateCache? = meshGeneratorExt.cache
        if (meshGenerateCache == null) {
            meshGenerateCache = MeshGenerateCache()
            meshGeneratorExt.cache = meshGenerateCache
        }
        // The session is reused only if the image GUID and edit version both match and the
        // prepared margin covers the requested one. A null cached version never matches, and a
        // prepared margin of 16 against a requested 20 forces a rebuild.
        if (meshGenerateCache.polygonMaker != null // cacheがあってかつ
            && meshGenerateCache.srcImageGuid == src.guid // 編集したいテクスチャがキャッシュと一致
            && (meshGenerateCache.srcImageEditVersion?.let { cacheImgVersion ->
                cacheImgVersion == src.edit_version // キャッシュのテクスチャの編集バージョンが最新とかぶってる
            } ?: false)
            && meshGenerateCache.preparedOutsideMarginOnCanvas >= pms._boundsPolygonMargin1024 // セットされてるmargin値が十分
        ) {
            return meshGenerateCache
        }
        if (meshGenerateCache.polygonMaker != null) {
            AppLogger.info("cache resized")
        }
        // The version and GUID are recorded before the working image is rebuilt, so the next call
        // can compare against them.
        meshGenerateCache.srcImageEditVersion = src.edit_version
        meshGenerateCache.srcImageGuid = src.guid

        // ワーキング用のイメージを準備する
        meshGenerateCache.setupTmpImage(
            src,
            1f,
            pms._boundsPolygonMargin1024 * 2,
            0.5f,
            256,
            20
        )
        val workingImg = meshGenerateCache.tmpImage_forMakingPolygon!!
        // A new session replaces the old one. The caller then applies the current setting to it
        // through setSetting.
        meshGenerateCache.polygonMaker = PolygonMakerSession(workingImg, pms, helperMargin, 1f)
        return meshGenerateCache
    }

    /**
     * Holds the art mesh's monitor while applying the mesh and running finish. finish is called
     * only if applyMeshToSource returns normally, which includes its cancelled early return.
     */
    private fun finishPolygonUpdate(targetArtMesh: CArtMeshSource, meshGenerateCache: MeshGenerateCache, editableMesh: GEditableMesh2, cancelToken: CancelToken, finish: () -> Unit) {
        // region スレッド保護
        synchronized(targetArtMesh) {
            Profiler.start("onPolygonUpdateFinished")
            applyMeshToSource(meshGenerateCache, targetArtMesh, editableMesh, cancelToken)
            Profiler.end("onPolygonUpdateFinished", 40L)

            Profiler.start("finish task")
            finish()
            Profiler.end("finish task", 10L)
        }
        // endregion
    }

    /**
     * 指定されたアートメッシュにいずれかのグルーが貼り付け済みの場合はfalseを返す
     */
    fun isDetachable(modelSource: CModelSource, artMeshes: List<CArtMeshSource>, shownotice:Boolean = true): Boolean{
        // Returns false at the first glue that touches any given art mesh on either side, showing
        // the notice at most once; an empty list or no glues gives true.
        val guids = artMeshes.map { it.guid }.toHashSet()
        modelSource.allGlues.forEach { glue ->
            if(guids.contains(glue.targetArtMeshA_guid) || guids.contains(glue.targetArtMeshB_guid))
            {
                if(shownotice){
                    UUOption.instance.showTaggedNotice(Messages.translate("CUB3-1416"))
                }
                return false
            }
        }
        return true
    }

    /**
     * When the texture manager is not in model-image mode, shows a notice and sets raw images on
     * the art meshes. It returns true in both cases.
     */
    fun checkTextureInputMode(modelSource: CModelSource): Boolean {
        // モデル画像モードでない場合は通知し、アートメッシュに元画像を設定する
        val canTriangulate = modelSource.textureManager.isTextureInputModelImageMode()
        if (canTriangulate == false) {
            UUOption.instance.showColoredNotice(Messages.translate("CUB3-0234"))
            CEAppCtrl.getInstance().command_setRawImageToArtMeshes()
        }
        return true
    }
}
