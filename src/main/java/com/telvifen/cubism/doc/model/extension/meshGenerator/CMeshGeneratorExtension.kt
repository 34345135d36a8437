/*
 * An art mesh extension that holds the settings for building the mesh automatically, plus a cache
 * of working data that is never saved. Copying settings from another extension clears the cache.
 * Regeneration is handed to the mesh updater along with the adjustment phase and a completion
 * callback.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.ui.event.AdjustmentPhase

/**
 * アートメッシュのメッシュを、貼っているモデル画像の輪郭から自動で作る設定（[meshGenerateSetting]）。
 */
@SerializableClass
class CMeshGeneratorExtension : ACExtension {

    @Serialize
    val meshGenerateSetting: MeshGenerateSetting = MeshGenerateSetting()

    /** 作業用の画像など（保存しない） */
    @DontSerialize
    @Transient
    var cache: MeshGenerateCache? = null

    /**
     * This is the no-owner constructor. It calls a super constructor marked deprecated, and the
     * annotation silences that warning.
     */
    @Suppress("DEPRECATION")
    constructor() : super()

    constructor(owner: ACParameterControllableSource) : super(owner)

    /**
     * The cast fails with an exception if the owner is missing or is not an art mesh, so only
     * attach this extension to art meshes.
     */
    override val owner: CArtMeshSource
        get() = _owner as CArtMeshSource

    override val isCopyPasteAvailable: Boolean
        get() = true

    override val isSingleExtensionInObject: Boolean
        get() = true

    /** 設定でメッシュを作り直す（[phase] が調整中なら別のスレッドで、終われば [onFinish]） */
    fun updateMesh(phase: AdjustmentPhase, onFinish: () -> Unit) {
        MeshUpdater.updateMesh(this, phase, onFinish)
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        super.reinit(copyable, copyParam)
        meshGenerateSetting.reflectCopyFrom((copyable as CMeshGeneratorExtension).meshGenerateSetting)
        // The cache is dropped so that no work image or remapper built before the copy is used
        // with the copied settings.
        cache = null
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "MeshGenerator"
        override fun getChildren(selector: TreeSelector): List<Any> = emptyList()
    }
}
