/*
 * Holds one game-data document: its name, guid, parameter sources, an ordered list of top-level
 * parts, a texture manager and a 1280x720 image canvas, and exposes them to the inspector tree. A
 * copy is made by creating an empty instance and calling reinit on it; reinit assigns name and
 * guid directly and hands every other member to that member's own reinit. Parts go in through
 * addChild, which first detaches them from any previous parent. Removing a part clears its parent
 * link. createFromModel builds an instance from a model source by adopting its canvas size, root
 * part and parameters.
 */
package com.telvifen.cubism.doc.gameData

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.texture.CTextureManager
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.flags.RootPartKey
import com.telvifen.graphics.CImageCanvas
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CGameDataGuid
import com.telvifen.util.verify.VerifyState

class CGameData (name:String = "Untitled GameData"): ICopyable, ICTreeAccessible {

    var name = name

    @Serialize
    var guid = CGameDataGuid()

    @Serialize
    val parameterSourceSet = CParameterSourceSet()

    @Serialize
    private val _partList = CArrayList<CPartSource>()
    /**
     * This is the same list object as _partList, typed read-only, so outside code has to change
     * parts through addChild and the remove methods, which keep the parent links right. It is
     * excluded from serialization because _partList already stores the same data.
     */
    @DontSerialize
    val partList = _partList as List<CPartSource>

    @Serialize
    val textureManager = CTextureManager()

    @Serialize
    val canvas = CImageCanvas(1280, 720)

    override fun deepCopy(param: CopyParam): CGameData {
        val copy = CGameData ()

        copy.reinit(this , param)

        return copy
    }

    /**
     * This throws IllegalStateException if the source is not a CGameData. The guid is shared with
     * the source rather than regenerated, so a deep copy keeps the same identity.
     */
    override fun reinit(o: ICopyable, param: CopyParam) {
        if(o !is  CGameData)
            throw IllegalStateException("reinit type mismatch : " + o)

        name = o.name
        guid = o.guid
        parameterSourceSet.reinit(o.parameterSourceSet , param)

        _partList.reinit(o._partList , param)

        textureManager.reinit(o.textureManager , param)

        canvas.reinit(o.canvas)
    }

    /**
     * Only the parameter sources are checked here; parts, textures and the canvas are not visited.
     */
    fun verify(isUnityVersion: Boolean, verifyState: VerifyState = VerifyState()) {
        parameterSourceSet.verify(isUnityVersion , verifyState)
    }

    override fun toString() : String ="$name"

    fun indexOf(e: CPartSource): Int {
        return _partList.indexOf(e)
    }

    /**
     * The parent is cleared even if the part was not in the list.
     */
    fun removeChildPtr(child: CPartSource) {
        _partList.remove(child)
        child.internal_setParent(null)
    }

    fun removeAt(index:Int){
        // The safe call clears the parent only if removeAt returned a part.
        _partList.removeAt(index)?.internal_setParent(null)
    }

    fun addChild(child:CPartSource , index: Int =-1) {
        if (child.parent != null) {
            child.parent!!.removeChild(child)
        }
        // The parent is set to null even for a part that had none, so top-level parts of a game
        // data never point back to it.
        child.internal_setParent(null)
        _partList.addOrInsertAt(child, index)
    }

    operator fun CPartSource.unaryPlus() {
        addChild(this)
    }

    /**
     * In the inspector tree, the parameter set comes first and is followed by the parts in list
     * order.
     */
    override val treeAccess= object: ListTreeAccess ( this ) {

        override fun getChildren(treeSelector: TreeSelector): List<*> {
            val ret = ArrayList<Any?>()
            ret.add(this@CGameData.parameterSourceSet)
            ret.addAll(this@CGameData.partList)
            return ret
        }

        override fun getText(treeSelector: TreeSelector): String = "${this@CGameData.toString()} < CGameData >"
    }


    companion object {

        fun createFromName(
                name:String
                        ):CGameData = CGameData(name)

        fun createFromModel(
                modelSource: CModelSource
                           ):CGameData {

            val game = CGameData(modelSource.name)
            game.canvas.setPixelSize(modelSource.canvas.pixelWidth , modelSource.canvas.pixelHeight)

            RootPartKey.check()

            game.addChild(modelSource.rootPart)

            // The loop iterates over a snapshot made by toList, so the adds do not walk the live
            // source collection.
            for(param in modelSource.parameterSourceSet.sources.toList()) {
                game.parameterSourceSet.add(param)
            }

            return game
        }
    }
}
