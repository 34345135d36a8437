/*
 * Base class for extensions attached to an ACParameterControllableSource owner. It holds the
 * extension's guid and the owner reference and supports serialization, copying, inspection and
 * verification. When copied, reflectCopy builds the new object and reinit then gives it a guid and
 * an owner. Subclasses supply the copy-paste and single-per-object flags and may override setup,
 * recover and verify.
 */
package com.telvifen.cubism.doc.model.extension

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CExtensionGuid
import com.telvifen.type.CPartGuid
import com.telvifen.util.verify.IVerifiable
import com.telvifen.util.verify.VerifyState

@SerializableClass
abstract class ACExtension : ICopyable, ICTreeAccessible, IVerifiable {

    @Serialize
    @ObjectDef(order = 100)
    var guid = CExtensionGuid()

    @Serialize
    @ObjectDef(order = 450)
    open var _owner: ACParameterControllableSource? = null

    @DontSerialize
    @HideInInspector
    open val owner: ACParameterControllableSource get() = _owner!!

    @DontSerialize
    abstract val isCopyPasteAvailable: Boolean

    @DontSerialize
    abstract val isSingleExtensionInObject: Boolean

    @DontSerialize
    val modelSource get() = owner.modelSource

    @DontSerialize
    val isValid: Boolean
        get() {
            // True only if the owner's parent lists the owner's guid among its children and the
            // owner's extensions include this one; a null parent gives false.
            return (owner.parent?.childGuids?.contains(owner.guid) == true) && (owner.extensions.contains(this))
        }

    companion object {
        private var instanceCount = 0
    }

    @DontSerialize
    val instanceNoForDebug: Int

    init {
        // Shared counter, so instances are numbered in creation order starting at 0.
        instanceNoForDebug = instanceCount++
    }

    @Deprecated(message = "for serialize")
    constructor()

    constructor(owner: ACParameterControllableSource) {
        this._owner = owner
    }

    override fun deepCopy(copyParam: CopyParam): ACExtension {
        return ICopyable.ICopyableDefaults.`reflectCopy`(this, copyParam)!! as ACExtension
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        if (copyable !is ACExtension) return

        // Reading copyable.owner throws if the source has no owner.
        val srcOwnerObjectId = copyable.owner.id
        val srcGuid = copyable.guid
        // Backups and reserved part or deformer guids keep the source guid; any other guid is
        // replaced by a fresh one.
        val guid = when {
            null == srcGuid -> null
            copyParam.isBackup -> srcGuid
            (srcGuid == CPartGuid.reservedGuid) || (srcGuid == CDeformerGuid.reservedGuid) -> srcGuid
            else -> {
                val newGuid = CExtensionGuid::class.java.newInstance()
                // Records the source-to-new guid mapping under the owner's id, but only when the
                // copy parameter carries a guid map.
                copyParam.guidMap?.put(srcOwnerObjectId, srcGuid, newGuid)
                newGuid
            }
        }

        this.guid = guid!!
        // Points at the copied owner when that owner was copied in the same operation, otherwise
        // keeps the source's owner.
        this._owner = (copyParam.copiedValues?.get(copyable.owner) as ACParameterControllableSource?
                ?: copyable._owner)
    }

    open fun setup(owner: ACParameterControllableSource) {
        _owner = owner
    }

    open fun recover() {

    }

    override fun verify(log: Boolean, state: VerifyState) {

    }
}
