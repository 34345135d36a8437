/*
 * Builds rotation and warp deformer sources with one initial keyform, maps canvas positions into
 * the target deformer's local space, and registers each source in the model through addToModel.
 * addToModel returns an undo group whose changes have already been made. The object also passes an
 * edit of one keyform on to the others: applyTransform ends by copying the working form into the
 * original through applyForm. It also resamples warp grids to new divisions and builds unique
 * default names.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.model.extension.warpBezier.CWarpDeformerBezierExtension
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.bezier.CSimpleGrid
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CFormGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo

/**
 * 回転・ワープデフォーマを作り、フォームの値を写す。
 */
object RotationDeformerFactory {

    /**
     * 回転デフォーマを作ってモデルに加える（キーフォーム一つ）。原点は [origin]（[position] と同じ、
     * キャンバス座標）で、[targetDeformerGuid] のデフォーマの下ではそのローカル座標に写す。
     *
     * @return 作ったデフォーマと、追加の Undo（実行済み）
     */
    fun createRotationDeformer(
        model: CModel,
        name: String = DEFAULT_ROTATION_NAME,
        idString: String? = null,
        radius: Float = CRotationDeformerSource.DEFAULT_CIRCLE_RADIUS,
        handleLength: Float = CRotationDeformerSource.DEFAULT_HANDLE_LENGTH,
        origin: GVector2 = GVector2(),
        position: GVector2 = origin,
        parentPart: CPartSource? = null,
        index: Int = -1,
        targetDeformerGuid: CDeformerGuid = CDeformerGuid.root()
    ): Pair<CRotationDeformerSource, ACUndoable> {
        val modelSource = model.source
        val source = CRotationDeformerSource()
        source.localName = name
        // The id comes from idString, or from the default when idString is null, and goes through
        // the model handler's createId before it is assigned.
        source.assignId(modelSource.handler.createId(CDeformerId(idString ?: DEFAULT_ROTATION_ID)))
        source.circleRadiusOnCanvas = radius
        source.handleLengthOnCanvas = handleLength
        source.targetDeformerGuid = targetDeformerGuid

        val form = CRotationDeformerForm(source)
        form.guid = CFormGuid()
        // Only position is mapped; origin only supplies position's default. With no transform for
        // the target, the canvas position is stored as it is.
        val local = model.getDeformerTransform(targetDeformerGuid)?.transformCanvasToLocal(position) ?: position
        form.originX = local.x
        form.originY = local.y
        // The form takes its coordinate type from the source: canvas on the root, deformer-local
        // otherwise.
        form.coordType = source.coordType
        source.keyforms.add(form)
        // The keyform grid starts with this form as its only, initial keyform.
        source.keyformGridSource = KeyformGridSource().also { it.setInitialKeyform(form.guid) }

        // addToModel runs before the method returns, so the deformer is already in the model and
        // the caller only has to record the undo.
        return source to addToModel(model, source, parentPart, index)
    }

    /**
     * [rect]（キャンバス座標）を [col] x [row] に分けた格子のワープデフォーマを作ってモデルに加える
     * （キーフォーム一つ）。格子点は [targetDeformerGuid] のデフォーマのローカル座標に写す。
     * [bezierCol] x [bezierRow] は格子を編集する Bezier の分割数で、1 以上でなければならない。
     *
     * @return 作ったデフォーマと、追加の Undo（実行済み）
     */
    fun createWarpDeformer(
        model: CModel,
        name: String,
        parentPart: CPartSource?,
        index: Int,
        targetDeformerGuid: CDeformerGuid,
        col: Int,
        row: Int,
        bezierCol: Int,
        bezierRow: Int,
        rect: GRectF
    ): Pair<CWarpDeformerSource, ACUndoable> {
        // Zero or negative divisions are rejected before anything is created; col and row are also
        // divisors below.
        require(col >= 1 && row >= 1 && bezierCol >= 1 && bezierRow >= 1) { "illegal division : $col x $row / $bezierCol x $bezierRow" }
        val modelSource = model.source
        val source = CWarpDeformerSource()
        source.localName = name
        source.assignId(modelSource.handler.createId(CDeformerId(DEFAULT_WARP_ID)))
        source.col = col
        source.row = row
        source.targetDeformerGuid = targetDeformerGuid

        val transform = model.getDeformerTransform(targetDeformerGuid)
        // The grid has (col+1) x (row+1) points, with x and y interleaved; col 2 and row 1 give 6
        // points, or 12 floats.
        val positions = FloatArray((col + 1) * (row + 1) * 2)
        for (j in 0..row) {
            for (i in 0..col) {
                // Points are spaced evenly across rect; with x 0, width 100 and col 4, column i =
                // 1 sits at x 25.
                val p = GVector2(rect.x + rect.width * i / col, rect.y + rect.height * j / row)
                val local = transform?.transformCanvasToLocal(p) ?: p
                // Row-major index: point (i, j) starts at (i + j*(col+1))*2, so with col 2 point
                // (1, 1) starts at 8.
                val k = (i + j * (col + 1)) * 2
                positions[k] = local.x
                positions[k + 1] = local.y
            }
        }
        val form = CWarpDeformerForm(source)
        form.guid = CFormGuid()
        form.positions = positions
        form.coordType = source.coordType
        source.keyforms.add(form)
        source.keyformGridSource = KeyformGridSource().also { it.setInitialKeyform(form.guid) }
        // The Bezier extension gets the editing divisions and is attached before addToModel
        // registers the source.
        source.addExtension(CWarpDeformerBezierExtension(source, bezierCol, bezierRow))

        return source to addToModel(model, source, parentPart, index)
    }

    /**
     * [source] をモデルと親のパーツ（無ければルートパーツ）に加え、インスタンスを作り直す。
     * パーツの子に入れるのが先: Undo は逆順なので、デフォーマの一覧から外してから子から外す
     * （子から外すと一覧からも外れるため）。
     */
    private fun addToModel(model: CModel, source: ACDeformerSource, parentPart: CPartSource?, index: Int): ACUndoable {
        val modelSource = model.source
        val undo = GroupUndo("Create Deformer")
        // setup receives the model source before the source is placed in a part or in the deformer
        // list.
        source.setup(modelSource)
        // Without a parentPart, the deformer goes into the root part at index.
        undo += (parentPart ?: modelSource.rootPart).handler.addPartChild(source, index)
        undo += modelSource.handler.addDeformerUndo(source, -1)
        // Instances are rebuilt after both insertions, so they include the new deformer.
        modelSource.updateModelInstances()
        return undo
    }

    /**
     * 変形モードで [originalForm] から [workingForm] へ加えた変化（原点の移動・回転・拡大）を、
     * そのデフォーマのすべてのキーフォームに加える。Undo は [undo] が [GroupUndo] なら加える。
     */
    fun applyTransform(model: CModel, originalForm: ACForm, workingForm: ACForm, undo: ACUndoable) {
        // A form with no source is ignored, and no undo is recorded.
        val source = originalForm._source ?: return
        (undo as? GroupUndo)?.plusAssign(source.handler.createUndo_forKeyformEdit("Transform"))
        if (originalForm is CRotationDeformerForm && workingForm is CRotationDeformerForm) {
            val dx = workingForm.originX - originalForm.originX
            val dy = workingForm.originY - originalForm.originY
            val dAngle = workingForm.angle - originalForm.angle
            // Scale passes on as a ratio, and an original scale of 0 gives ratio 1. Example: scale
            // 2 → 3 gives 1.5, so another keyform at scale 0.8 becomes 1.2.
            val ratio = if (originalForm.scale != 0f) workingForm.scale / originalForm.scale else 1f
            for (form in source.keyforms.filterIsInstance<CRotationDeformerForm>()) {
                // The original form is skipped here because applyForm below copies the working
                // values into it directly.
                if (form === originalForm) continue
                form.originX += dx
                form.originY += dy
                form.angle += dAngle
                form.scale *= ratio
            }
        } else if (originalForm is CWarpDeformerForm && workingForm is CWarpDeformerForm) {
            val from = originalForm.positions
            val to = workingForm.positions
            for (form in source.keyforms.filterIsInstance<CWarpDeformerForm>()) {
                // Warp keyforms with a different number of floats are skipped, because the offsets
                // are added index by index.
                if (form === originalForm || form.positions.size != from.size) continue
                // Each coordinate gets the same offset in every other keyform; an original x of 10
                // that became 14 moves each of their x values by 4.
                for (i in from.indices) form.positions[i] += to[i] - from[i]
            }
        }
        // undo is passed as null when it is not a GroupUndo, so the copy is then not recorded.
        applyForm(model, originalForm, workingForm, undo as? GroupUndo)
        source.onModified()
    }

    /**
     * キーフォーム [current] に [form] の値（不透明度・色と、点や原点・角度・拡大率）を写す。
     * Undo は [undo] に加える。
     */
    fun applyForm(model: CModel, current: ACForm, form: ACForm, undo: GroupUndo?) {
        // Copying a form onto itself does nothing and records no undo.
        if (current === form) return
        // The undo entry is created from current before any field is written.
        undo?.plusAssign(SimpleUndo("Apply Form", current))
        current.opacity = form.opacity
        current.drawOrder = form.drawOrder
        current.multiplyColor = form.multiplyColor.deepCopy()
        current.screenColor = form.screenColor.deepCopy()
        // Type-specific values are copied only when both forms are of the same kind; mixed kinds
        // get only the shared values above.
        when {
            current is CRotationDeformerForm && form is CRotationDeformerForm -> {
                current.originX = form.originX
                current.originY = form.originY
                current.angle = form.angle
                current.scale = form.scale
                current.isReflectX = form.isReflectX
                current.isReflectY = form.isReflectY
            }
            current is CWarpDeformerForm && form is CWarpDeformerForm -> {
                // Arrays of equal size are filled in place, keeping current's array; otherwise
                // current gets a fresh copy, so the forms never share one array.
                if (current.positions.size == form.positions.size) form.positions.copyInto(current.positions)
                else current.positions = form.positions.copyOf()
            }
        }
        current._source?.onModified()
    }

    /**
     * [srcCol] x [srcRow] の格子の点 [points] から、同じ形の [dstCol] x [dstRow] の格子の点を作る。
     */
    fun convertGrid(points: FloatArray, dstCol: Int, dstRow: Int, srcCol: Int, srcRow: Int): FloatArray {
        // Reads the source points as a srcCol x srcRow grid; the output uses the same interleaved
        // row-major layout as createWarpDeformer.
        val grid = CSimpleGrid(srcCol, srcRow, points)
        val ret = FloatArray((dstCol + 1) * (dstRow + 1) * 2)
        // One two-float buffer is reused for every sample.
        val pt = FloatArray(2)
        for (j in 0..dstRow) {
            for (i in 0..dstCol) {
                // Each destination point samples the source grid at i/dstCol and j/dstRow, both
                // from 0 to 1; dstCol 4 samples the columns at 0, 0.25, 0.5, 0.75 and 1.
                grid.getPt(i.toFloat() / dstCol, j.toFloat() / dstRow, pt)
                val k = (i + j * (dstCol + 1)) * 2
                ret[k] = pt[0]
                ret[k + 1] = pt[1]
            }
        }
        return ret
    }

    /**
     * 新しいデフォーマの既定の名前: 選んだオブジェクト [selected]（無ければパーツ [part]）の名前に、
     * デフォーマの種類 [deformerClass] を付けたもの（モデルの中で重ならない名前）。
     */
    fun createDefaultName(part: CPartSource?, selected: ACParameterControllableSource?, deformerClass: Class<*>): String {
        // A selected object's name wins over the part's; with neither, the base is empty and the
        // name is just the kind.
        val base = (selected ?: part)?.nameOrIdString ?: ""
        // Any warp source class or subclass gets the warp name; every other class gets the
        // rotation name.
        val kind = if (CWarpDeformerSource::class.java.isAssignableFrom(deformerClass)) DEFAULT_WARP_NAME else DEFAULT_ROTATION_NAME
        // Example: base "Face" with a warp class gives "Face Warp".
        val name = if (base.isEmpty()) kind else "$base $kind"
        // With no model source to check against, the name is returned as it is, without the
        // uniqueness step.
        val modelSource = (selected ?: part)?._modelSource ?: return name
        return modelSource.handler.makeUniqueName(name)
    }

    /**
     * Default names and default ids use the same words but are kept as separate constants.
     */
    private const val DEFAULT_ROTATION_NAME = "Rotation"
    private const val DEFAULT_WARP_NAME = "Warp"
    private const val DEFAULT_ROTATION_ID = "Rotation"
    private const val DEFAULT_WARP_ID = "Warp"
}
