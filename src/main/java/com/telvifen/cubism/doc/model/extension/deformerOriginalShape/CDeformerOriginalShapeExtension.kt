/*
 * Deformer extension that carries one ACDeformerOriginalShape, created by create for warp or
 * rotation deformer sources and attached to the source in the same step. Copies deep-copy the held
 * shape, and the inspector tree shows no children for this extension.
 */
package com.telvifen.cubism.doc.model.extension.deformerOriginalShape

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * Deformerの変形前のpositionsを持つExtension Class
 *
 */
@SerializableClass
class CDeformerOriginalShapeExtension : ACExtension {
	@DontSerialize
	override val isCopyPasteAvailable: Boolean = true
	@DontSerialize
	override val isSingleExtensionInObject: Boolean = true

	// inspector tree accesser
	@DontSerialize
	override val treeAccess: TreeAccess = object : ListTreeAccess(this) {
		override fun getChildren(selector: TreeSelector): List<*> {
			// listOfNotNull drops the single null, so this is always an empty list.
			return listOfNotNull<Any>(null)
		}
	}

	@Serialize
	var originalShape: ACDeformerOriginalShape? = null

	@Deprecated("fot serialize")
	constructor()

	constructor(owner: ACDeformerSource) : super(owner)

	override fun reinit(copyable: ICopyable, param: CopyParam) {
		super.reinit(copyable, param)
		// The parent state is copied first; a null shape stays null, otherwise the shape is
		// deep-copied with the same param.
		this.originalShape = (copyable as CDeformerOriginalShapeExtension).originalShape?.deepCopy(param)
	}

	override fun deepCopy(param: CopyParam): CDeformerOriginalShapeExtension {
		return super.deepCopy(param)!! as CDeformerOriginalShapeExtension
	}

	companion object {
		/**
		 * CDeformerOriginalShapeExtensionを生成し、sourceに追加して返す
		 *
		 */
		fun create(source: ACDeformerSource): CDeformerOriginalShapeExtension {
			val extension = CDeformerOriginalShapeExtension(source)
			extension.originalShape = ACDeformerOriginalShape.createFor(source)
			(source as ACParameterControllableSource).addExtension(extension)
			return extension
		}
	}
}
