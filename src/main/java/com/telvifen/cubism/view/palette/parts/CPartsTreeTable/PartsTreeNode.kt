/*
 * Builds one row of the parts tree table from a model source object. It copies the source's name,
 * visibility, lock state and draw order, and keeps the source so that later toggles can write back
 * to it. The constructor picks a branch by the source's type, looks the object up in the CModel by
 * guid where a draw order is needed, and builds a PartRenderState for the overlap column.
 * PartsTreeTableModel then reads status and drawOrder for its extra columns. Toggling visibility
 * or lock flips the row's flag and pushes the new value into the source.
 */
package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.affecter.ACAffecterSource
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.parts.CPart
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.ui.treeTable.TreeTableNode

/**
 * 
 * TreeTableModelに渡す一次要素用のデータ？
 *
 */
class PartsTreeNode(node: Any, children: List<TreeTableNode?>?, model: CModel) : TreeTableNode() {
    /**
     * Stays null for deformers, affecters and unrecognised nodes, so those rows show no draw
     * order; only this class can set it.
     */
    var drawOrder: Int? = null
        private set
    /**
     * Both source and status are set only in the typed branches below, so reading either on a row
     * built by the fallback branch throws UninitializedPropertyAccessException.
     */
    lateinit var source: ACParameterControllableSource

    // partsTable
    lateinit var status: PartRenderState

    init {
        if (node is ACDrawableSource) {
            // The name falls back to the id text when the local name is empty or "untitled"; for
            // example, a mesh named "untitled" shows its id instead.
            name = if (node.localName != "untitled" && node.localName != "") {
                node.localName
            } else {
                node.id.toString()
            }

            // visible
            visible = node.isVisible()

            // locked
            locked = node.isLocked()

            // draw order
            val castedDrawable = model.getObject(node.guid)
            // Draw order comes from the model object's calculated form, not from the source, and a
            // guid that resolves to neither an art mesh nor an art path aborts construction.
            if (castedDrawable is CArtMesh) {
                drawOrder = castedDrawable.calculatedForm.drawOrder
            } else if (castedDrawable is CArtPath) {
                drawOrder = castedDrawable.calculatedForm.drawOrder
            } else {
                throw IllegalStateException("illegal_state : ")
            }
            this.children = children
            guid = node.guid
            this.node = node
            source = node as ACParameterControllableSource
            id = node.id

            // status
            status = PartRenderState(source, model)
        } else if (node is CPartSource) {
            name = if (node.localName != "untitled" && node.localName != "") {
                node.localName
            } else {
                node.id.toString()
            }

            // visible
            visible = node.isVisible()

            // locked
            locked = node.isLocked()

            // draw order
            val castedParts = model.getObject(node.guid)!! as CPart
            // This line is reached only if the lookup just above found a CPart; a missing or
            // differently typed object throws there.
            drawOrder = castedParts.calculatedForm.drawOrder
            this.children = children
            guid = node.guid
            this.node = node
            source = node as ACParameterControllableSource
            id = node.id

            // status
            status = PartRenderState(source, model)
        } else if (node is ACDeformerSource) {
            name = if (node.localName != "untitled" && node.localName != "") {
                node.localName
            } else {
                node.id.toString()
            }

            // visible
            visible = node.isVisible()

            // locked
            locked = node.isLocked()

            // draw order
            // none
            drawOrder = drawOrder
            this.children = children
            guid = node.guid
            this.node = node
            source = node as ACParameterControllableSource
            id = node.id

            // status
            status = PartRenderState(source, model)
        } else if (node is ACAffecterSource) {
            name = if (node.localName != "untitled" && node.localName != "") {
                node.localName
            } else {
                node.id.toString()
            }

            // visible
            visible = node.isVisible()

            // locked
            locked = node.isLocked()

            // draw order
            drawOrder = drawOrder
            this.children = children
            guid = node.guid
            this.node = node
            source = node as ACParameterControllableSource
            id = node.id

            // status
            status = PartRenderState(source, model)
        } else if (node is CAliasSource) {
            // The alias is fetched first and must exist, because its draw order is read below; a
            // missing alias throws a NullPointerException.
            val castedAlias = model.getAlias(node.guid)!!

            // name
            name = if (node.localName != "untitled" && node.localName != "") {
                node.localName
            } else {
                node.id.toString()
            }

            // visible
            visible = node.isVisible()

            // locked
            locked = node.isLocked()

            // draw order
            drawOrder = castedAlias.calculatedForm.drawOrder
            setChildren(children)

            // guid
            guid = node.guid
            this.node = node
            source = node as ACParameterControllableSource
            id = node.id

            // status
            status = PartRenderState(source, model)
        } else {
            // Unrecognised nodes only go through setNode, and name, flags, guid, source and status
            // are not set here.
            setNode(node)
        }
        // A null children argument becomes an empty list, so every row ends up with a non-null
        // child list.
        if (this.children == null) {
            this.children = emptyList()
        }
    }

    /** The ID of the object of this row (null for a row without an object). */
    fun getID(): CParameterControllableId? = id as? CParameterControllableId

    /** The text of the row. */
    val label: String?
        get() = name

    /**
     * The public lateinit property already compiles to a getSource method, so this explicit
     * function is renamed on the JVM to avoid the clash.
     */
    @JvmName("source_") fun getSource(): ACParameterControllableSource = source

    /**
     * Flips visible, which must be non-null, then writes it to the source through each matching
     * type check. The checks are separate ifs, so a node of several listed types is updated once
     * per match.
     */
    override fun toggleVisible() {
        visible = !visible!!

        // 表示／非表示フラグ適用
        // drawable
        if (node is CPartSource) {
            (node as CPartSource).isVisible = visible!!
        }
        if (node is CArtMeshSource) {
            (node as CArtMeshSource).isVisible = visible!!
        }
        if (node is CArtPathSource) {
            (node as CArtPathSource).isVisible = visible!!
        }

        // deformer
        if (node is ACDeformerSource) {
            (node as ACDeformerSource).isVisible = visible!!
        }

        // affecter
        if (node is ACAffecterSource) {
            (node as ACAffecterSource).isVisible = visible!!
        }

        // alias
        if (node is CAliasSource) {
            (node as CAliasSource).isVisible = visible!!
        }
    }

    /**
     * Follows the same pattern as toggleVisible, applied to the locked flag.
     */
    override fun toggleLocked() {
        locked = !locked!!

        // ロック適用
        // drawable
        if (node is CPartSource) {
            (node as CPartSource).isLocked = locked!!
        }
        if (node is CArtMeshSource) {
            (node as CArtMeshSource).isLocked = locked!!
        }

        if (node is CArtPathSource) {
            (node as CArtPathSource).isLocked = locked!!
        }

        // deformer
        if (node is ACDeformerSource) {
            (node as ACDeformerSource).isLocked = locked!!
        }

        // affecter
        if (node is ACAffecterSource) {
            (node as ACAffecterSource).isLocked = locked!!
        }

        // alias
        if (node is CAliasSource) {
            (node as CAliasSource).isLocked = locked!!
        }
    }
}
