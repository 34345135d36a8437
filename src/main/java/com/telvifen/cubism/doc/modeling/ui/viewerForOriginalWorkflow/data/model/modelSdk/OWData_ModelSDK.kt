/*
 * Wraps a model loaded by the native runtime. validate checks the file first, load reads its bytes
 * into the runtime, and the wrapper derives the part, parameter and texture lists. setup then
 * loads each texture image from the moc file's folder and builds its GPU texture, flagging any
 * image that could not be read. Parameter values live in the runtime model; reset and mipmap
 * changes are passed through to it.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.AOWData_Texture
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.ModelData
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.ModelSetting
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.sdk.cubism.core.CubismModel
import com.telvifen.serialize.UUSerialize
import com.telvifen.serialize.XmlReader
import com.telvifen.util.log.AppLogger
import java.io.File
import java.io.IOException

/**
 * ネイティブランタイムで読み込んだモデル (moc3 と、model3.json の参照するテクスチャ)
 */
class OWData_ModelSDK private constructor(
    /** moc3 ファイル */
    val file: File?,
    /** 検証の結果と moc3 のバージョン */
    val mocFileVersion: OWMoc3ValidationError,
    /** ランタイムのモデルと、動かしている値 */
    val sdkForJavaModel: OWSdkModel,
    textureNames: List<String?>,
) : ModelData() {

    val moc3File: File? get() = file

    val moc3NameWithExtension: String get() = file?.name ?: ""

    override val srcFile: File? get() = file

    /**
     * Part opacities are copied at construction and do not follow later changes.
     */
    override val parts: List<Part> = sdkForJavaModel.model.partViews.map { Part(it.id, it.opacity) }

    override val params: List<Parameter> = sdkForJavaModel.parameterViews.map {
        // The ID also serves as the starting name.
        Parameter(it.id, it.id, it.minimumValue, it.maximumValue, it.defaultValue)
    }

    /**
     * One texture per name in the setting, in order. A null name gives a texture with no path.
     */
    override val textures: List<AOWData_Texture> = textureNames.map { SdkTexture(it) }

    /** テクスチャファイルが1枚でも読めなかった */
    var isNotExistTexture: Boolean = false
        private set

    /** 差分表示で選ばれているドローアブルの ID */
    val diffSelectedDrawables: MutableSet<String> = LinkedHashSet()

    override val treeAccess: TreeAccess = ModelSdkTreeAccess(this)

    /** テクスチャを読み込む (model3.json のあるフォルダから) */
    override fun setup() {
        // Paths are relative to the moc file's folder. With no file, the parent is null, so File
        // resolves the path on its own.
        val dir = file?.parentFile
        for (t in textures) {
            val path = t.filePath
            val image = try {
                // Only IOException is caught. A null path or null image marks textures incomplete
                // and skips that texture, while the rest still load.
                if (path == null) null else CWritableImage.load(File(dir, path))
            } catch (e: IOException) {
                AppLogger.warn("texture not loaded : $path ($e)")
                null
            }
            if (image == null) {
                // The flag only ever turns on, so calling setup again does not clear it.
                isNotExistTexture = true
                continue
            }
            t.texture.loadTexture(CImageResource(image, path))
            // The GPU texture is built right after the image is set.
            t.texture.reinitTexture()
        }
    }

    fun updateMipmap(useMipmap: Boolean) {
        textures.forEach { it.texture.updateMipmap(useMipmap) }
    }

    override fun setDefaultParameterValue() = sdkForJavaModel.resetParameters()

    private class SdkTexture(override val filePath: String?) : AOWData_Texture()

    companion object {
        /**
         * 検証に通った moc3 を、ネイティブランタイムで読み込む。
         *
         * @throws IOException 読めない・ランタイムが読み込めないとき
         */
        fun load(mocFile: File, setting: ModelSetting, validation: OWMoc3ValidationError): OWData_ModelSDK {
            // Reading the file or loading it into the runtime may throw. The validation result is
            // stored as given, not checked again.
            val model = CubismModel.load(mocFile.readBytes())
            return OWData_ModelSDK(mocFile, validation, OWSdkModel(model), setting.textureNames)
        }

        /**
         * moc3 の形を確かめる: ランタイムの読むもの (このエディタのモデルの書き出し、保存形式の文書) か。
         * バージョンはその文書のファイル形式のバージョン
         */
        fun validate(mocFile: File): OWMoc3ValidationError {
            val version = try {
                // Any exception while reading the format version counts as not a moc file.
                XmlReader(UUSerialize.getXmlFromSerializedFile(mocFile)).fileFormatVersion
            } catch (e: Exception) {
                null
            }
            val result = if (version == null) Moc3ValidationResult.NOT_MOC3 else Moc3ValidationResult.SUCCESS
            // A failed read gives version 0. A Long version is narrowed to Int.
            return OWMoc3ValidationError(result, mocFile, (version ?: 0L).toInt())
        }
    }
}
