/*
 * Serialized source of a glue that ties vertex pairs of two art meshes A and B. The pairs are
 * stored in two parallel arrays: bindVertexIndices holds an A index and a B index per pair, and
 * bindWeights holds the matching two weights, so addBindPair grows each array by two. A mesh edit
 * is bracketed by beginEditMode, which snapshots both point positions of every pair. endEditMode
 * then rebinds each pair to whatever vertex now lies within MATCH_DISTANCE of the snapshot, and
 * drops pairs that lost either point. copyBasicSettings copies the targets and the pair arrays
 * between sources, and createInstance builds the runtime CGlue.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.affecter.ACAffecterSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAffecterGuid
import com.telvifen.type.CArrayList
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CParameterControllableGuid

/**
 * 接着: 二つのアートメッシュ A・B の点の組を、変形の後に互いへ引き寄せる。
 *
 * 点の組は A の点の番号と B の点の番号を交互に並べ（[getCached_bindVertexIndices]）、組ごとに
 * A・B が相手へ寄る重みを持つ（[getWeights]）。引き寄せる強さはキーフォーム（[CGlueForm]）が持つ。
 */
@SerializableClass
class CGlueSource() : ACAffecterSource() {

    @Serialize
    override var guid: CAffecterGuid = CAffecterGuid()

    @Serialize
    override var id: CAffecterId = CAffecterId()

    @Serialize
    override val keyforms: CArrayList<CGlueForm> = CArrayList()

    @Serialize
    var targetArtMeshA_guid: CDrawableGuid? = null

    @Serialize
    var targetArtMeshB_guid: CDrawableGuid? = null

    /** 点の組: A の点の番号, B の点の番号, ... */
    @Serialize
    private var bindVertexIndices: IntArray = IntArray(0)

    /** 組ごとの重み: A が B へ寄る重み, B が A へ寄る重み, ... */
    @Serialize
    private var bindWeights: FloatArray = FloatArray(0)

    /** メッシュの編集の間、点の組を位置で覚えておく（A の x, y, B の x, y, ...） */
    @DontSerialize
    @Transient
    private var editingPositions: FloatArray? = null

    @DontSerialize
    @Transient
    private var _handler: GlueEditHandler? = null

    /**
     * Built on first access and cached in a transient field, so it is never serialized and a
     * loaded source builds a fresh one.
     */
    override val handler: GlueEditHandler
        get() = _handler ?: GlueEditHandler(this).also { _handler = it }

    fun getCached_bindVertexIndices(): IntArray = bindVertexIndices

    fun getWeights(): FloatArray = bindWeights

    /** 点の組の数 */
    val bindPairCount: Int
        get() = bindVertexIndices.size / 2

    /**
     * Asserts non-null, so this throws when the guid is unset or the model has no such art mesh;
     * targetMeshOrNull is the lenient lookup.
     */
    @get:JvmName("targetArtMeshA_")
    val targetArtMeshA: CArtMeshSource
        get() = modelSource.getArtMeshSource(targetArtMeshA_guid)!!

    @get:JvmName("targetArtMeshB_")
    val targetArtMeshB: CArtMeshSource
        get() = modelSource.getArtMeshSource(targetArtMeshB_guid)!!

    fun getTargetArtMeshA(): CArtMeshSource = targetArtMeshA

    fun getTargetArtMeshB(): CArtMeshSource = targetArtMeshB

    /** [artMesh] がこの接着の A か B のとき true */
    fun isTarget(artMesh: CArtMeshSource): Boolean = artMesh.guid == targetArtMeshA_guid || artMesh.guid == targetArtMeshB_guid

    /** 点の組が一つも無いとき true */
    fun isEmpty(): Boolean = bindVertexIndices.isEmpty()

    /** A の点 [indexA] と B の点 [indexB] の組を加える */
    fun addBindPair(indexA: Int, indexB: Int, weightA: Float = DEFAULT_WEIGHT, weightB: Float = DEFAULT_WEIGHT) {
        // Each call builds new arrays instead of mutating the old ones, so arrays handed out
        // earlier by the getters keep their old contents. Duplicate pairs are not checked.
        bindVertexIndices = bindVertexIndices + intArrayOf(indexA, indexB)
        bindWeights = bindWeights + floatArrayOf(weightA, weightB)
        onModified()
    }

    /**
     * メッシュの編集を始める: 点の番号が変わってもよいように、組の点の位置を覚える。
     */
    fun beginEditMode() {
        // If either mesh cannot be resolved, nothing is recorded; endEditMode then finds no
        // snapshot and leaves the pairs as they are.
        val a = targetMeshOrNull(targetArtMeshA_guid)?.positions ?: return
        val b = targetMeshOrNull(targetArtMeshB_guid)?.positions ?: return
        // Four floats per pair. k / 4 picks the pair, k % 4 < 2 picks mesh A (slots 0–1) or mesh B
        // (slots 2–3), and k % 2 picks x or y. Example: k = 6 is pair 1, mesh B, x, read from
        // mesh[bindVertexIndices[3] * 2].
        editingPositions = FloatArray(bindVertexIndices.size * 2) { k ->
            val pair = k / 4
            val mesh = if (k % 4 < 2) a else b
            val index = bindVertexIndices[pair * 2 + (if (k % 4 < 2) 0 else 1)]
            // An index outside the mesh stores NaN, which findPoint reports as not found, so that
            // pair is dropped when the edit ends.
            if (index >= 0 && index * 2 + 1 < mesh.size) mesh[index * 2 + k % 2] else Float.NaN
        }
    }

    /**
     * メッシュの編集を終える: 覚えた位置にいまも点があれば、その番号に組を結び直す。
     * 点が無くなった組は外す。
     */
    fun endEditMode() {
        val saved = editingPositions ?: return
        // The snapshot is cleared before the mesh lookups, so the edit always ends; if a mesh is
        // gone, the pairs are left untouched.
        editingPositions = null
        val a = targetMeshOrNull(targetArtMeshA_guid)?.positions ?: return
        val b = targetMeshOrNull(targetArtMeshB_guid)?.positions ?: return
        val indices = ArrayList<Int>()
        val weights = ArrayList<Float>()
        // Surviving pairs keep their order, and each keeps its own two weight slots.
        for (pair in 0 until bindPairCount) {
            val ia = findPoint(a, saved[pair * 4], saved[pair * 4 + 1])
            val ib = findPoint(b, saved[pair * 4 + 2], saved[pair * 4 + 3])
            // A pair is dropped when either of its points has no match.
            if (ia < 0 || ib < 0) continue
            indices += ia
            indices += ib
            weights += bindWeights[pair * 2]
            weights += bindWeights[pair * 2 + 1]
        }
        bindVertexIndices = indices.toIntArray()
        bindWeights = weights.toFloatArray()
        onModified()
    }

    /**
     * Returns null rather than throwing when there is no model source or no such mesh.
     */
    private fun targetMeshOrNull(guid: CDrawableGuid?): CArtMeshSource? = _modelSource?.getArtMeshSource(guid)

    /** 位置 (x, y) にある点の番号（無ければ -1） */
    private fun findPoint(positions: FloatArray, x: Float, y: Float): Int {
        if (x.isNaN() || y.isNaN()) return -1
        var best = -1
        // Starts at the squared threshold (0.25), so only points within 0.5 count. Because the
        // test is <=, the later index wins a tie: two points both at distance 0.3 resolve to the
        // higher index.
        var bestD = MATCH_DISTANCE * MATCH_DISTANCE
        for (i in 0 until positions.size / 2) {
            val dx = positions[i * 2] - x
            val dy = positions[i * 2 + 1] - y
            val d = dx * dx + dy * dy
            if (d <= bestD) {
                bestD = d
                best = i
            }
        }
        return best
    }

    override fun createInstance(model: CModel): ACParameterControllable = CGlue(model, this)

    override fun newGuid(): CParameterControllableGuid = CAffecterGuid()

    /**
     * A guid of another kind fails the cast.
     */
    override fun assignGuid(guid: CParameterControllableGuid) {
        this.guid = guid as CAffecterGuid
    }

    override fun assignId(id: CParameterControllableId) {
        this.id = id as CAffecterId
    }

    override fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        super.copyBasicSettings(from, to)
        if (from is CGlueSource && to is CGlueSource) {
            to.targetArtMeshA_guid = from.targetArtMeshA_guid
            to.targetArtMeshB_guid = from.targetArtMeshB_guid
            // copyOf gives the target its own arrays, so the two sources never share the pair
            // data.
            to.bindVertexIndices = from.bindVertexIndices.copyOf()
            to.bindWeights = from.bindWeights.copyOf()
        }
    }

    override fun deepCopy(param: CopyParam): CGlueSource = super.deepCopy(param) as CGlueSource

    companion object {
        /**
         * Used for both sides whenever addBindPair is called without weights, as the glue-creating
         * action does.
         */
        const val DEFAULT_WEIGHT = 0.5f

        /** メッシュの編集の後、同じ点とみなす距離 */
        private const val MATCH_DISTANCE = 0.5f
    }
}
