/*
 * Builds a Live2D model track on a scene that holds one linked model, then fills the track from a
 * file. Each factory makes a CAnimation named after the file and adds the model as a resource to
 * its root group. It wraps the scene in a CSceneSource and creates the track source from the
 * model's source file. It then runs ModelTrackReader on that track and copies the result's fps and
 * enabled flag. The two factories differ in how they handle a null reader result.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2

import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.io.ModelTrackReader
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Model

import java.io.File

import kotlin.jvm.JvmField

import net.arnx.jsonic.JSONHint

class Live2DModelTrack(
        private val scene: CSceneSource,
        val trackSource: CMvTrack_Live2DModel_Source) {

    /**
     * Set by the factories from the reader result. Unlike file and fileName, it carries no ignore
     * hint.
     */
    var enabled: Boolean = false

    @JSONHint(ignore = true)
    @JvmField
    var file: File? = null

    @JSONHint(ignore = true)
    @JvmField
    var fileName: String? = null


    companion object Live2DModelTrackFactory {
        fun create(model: CResource_Linked_Model, modelName: File, fileName: String): Live2DModelTrack {
            // modelName is used as the parent directory, so directory d and name m.json give
            // d/m.json, and the scene and source are both named m.json.
            val file = File(modelName, fileName)

            //モデルトラック読み込み
            val scene = CAnimation(file.name)

            //リソースを追加
            val resourceData = CResourceData(scene.resourceManager, model)
            scene.resourceManager.rootGroup.add(resourceData)

            //モデルトラック作成
            val source = CSceneSource(scene, file.name)
            // srcFile is asserted non-null, so a linked model without a source file fails here.
            val trackSource = CMvTrack_Live2DModel_Source.create(source, model.srcFile!!)

            //モーション読み込み
            val modelTrackReaderResult = ModelTrackReader.read(trackSource, file, false)
            // A null reader result throws here, whereas createForPreview tolerates it.
            source.getMovieInfo().fps = (modelTrackReaderResult!!.fps)

            val re = Live2DModelTrack(source, trackSource);

            re.file = file;
            re.fileName = fileName;
            re.enabled = modelTrackReaderResult.enabled;

            return re;
        }

        /**
         * Reads [motionFile] into a track of a throwaway scene that holds only [model], for a look
         * at the motion's curves; [modelFileName] names the model file the motion belongs to.
         */
        fun createForPreview(model: CResource_Linked_Model, motionFile: File, modelFileName: String): Live2DModelTrack {
            val scene = CAnimation(motionFile.name)
            scene.resourceManager.rootGroup.add(CResourceData(scene.resourceManager, model))

            val source = CSceneSource(scene, motionFile.name)
            val trackSource = CMvTrack_Live2DModel_Source.create(source, model.srcFile!!)

            val result = ModelTrackReader.read(trackSource, motionFile, false)
            // On a null result the movie info keeps its current fps, and enabled becomes false
            // below.
            result?.let { source.getMovieInfo().fps = it.fps }

            val re = Live2DModelTrack(source, trackSource)
            re.file = motionFile
            re.fileName = modelFileName
            re.enabled = result?.enabled ?: false
            return re
        }
    }
}
