/*
 * Holds one object's serialized, ordered list of texture inputs plus the index of the input in
 * use. The model-source link is not serialized, so the current and model-image getters,
 * addTextureInput and setup set the owner's model source on the inputs they touch. Adding,
 * removing and selecting keep currentIndex on the same input as the list changes. reinit swaps in
 * deep copies and takes the source's index as it is.
 */
package com.telvifen.cubism.doc.model.extension.textureInput

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList

/**
 * 描画オブジェクトのテクスチャの入力（モデル画像・テクスチャアトラスの領域）と、いま使っている入力。
 */
@SerializableClass
class CTextureInputExtension : ACExtension {

    @Serialize
    val textureInputs: CArrayList<ACTextureInputData> = CArrayList()

    /** いま使っている入力の位置（[textureInputs] の中、無ければ -1） */
    @Serialize
    private var currentIndex: Int = -1

    @Deprecated("for serialize")
    constructor() : super()

    constructor(owner: ACParameterControllableSource) : super(owner)

    override val isCopyPasteAvailable: Boolean
        get() = false

    override val isSingleExtensionInObject: Boolean
        get() = true

    /** いま使っている入力 */
    val currentTextureInputData: ACTextureInputData?
        get() = textureInputs.getOrNull(currentIndex)?.also { it._modelSource = _owner?._modelSource }

    fun setCurrentTextureInputData(input: ACTextureInputData?) {
        // An input not yet listed is appended first so that indexOf finds it. Passing null clears
        // the selection but keeps the list.
        if (input != null && !textureInputs.contains(input)) textureInputs.add(input)
        currentIndex = if (input == null) -1 else textureInputs.indexOf(input)
    }

    /** モデル画像の入力（無ければ null） */
    val modelImageInput: CTextureInput_ModelImage?
        get() = textureInputs.firstNotNullOfOrNull { it as? CTextureInput_ModelImage }?.also { it._modelSource = _owner?._modelSource }

    fun addTextureInput(input: ACTextureInputData) {
        input._modelSource = _owner?._modelSource
        textureInputs.add(input)
        // Only the first input added while nothing is current becomes current.
        if (currentIndex < 0) currentIndex = textureInputs.size - 1
    }

    fun removeTextureInput(input: ACTextureInputData) {
        // The current input is read before removal so its new index can be found afterwards. For
        // example, removing a from [a, b*] leaves b current at index 0.
        val current = currentTextureInputData
        textureInputs.remove(input)
        currentIndex = if (current == null || current === input) -1 else textureInputs.indexOf(current)
    }

    override fun setup(owner: ACParameterControllableSource) {
        super.setup(owner)
        textureInputs.forEach { it._modelSource = owner._modelSource }
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        super.reinit(copyable, copyParam)
        val src = copyable as CTextureInputExtension
        textureInputs.clear()
        src.textureInputs.mapTo(textureInputs) { it.deepCopy(copyParam) as ACTextureInputData }
        // The copies keep the source's order, so the same index picks the copy of the source's
        // current input.
        currentIndex = src.currentIndex
    }

    fun toDebugString(): String =
        textureInputs.joinToString(", ", "[", "]") { (if (it === currentTextureInputData) "*" else "") + it.toString() }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "TextureInput"
        override fun getChildren(selector: TreeSelector): List<Any> = textureInputs
    }
}
