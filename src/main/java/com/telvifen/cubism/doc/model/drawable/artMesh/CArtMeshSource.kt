/*
 * Holds the serialized shape of a textured triangle mesh: interleaved vertex positions and UVs,
 * triangle index triples, and keyforms that each carry their own positions array of the same
 * length. A structural edit is expected to end with setMeshUpdatedFlag__testImpl or
 * invalidateMesh. That call bumps the transient meshVersion, drops both cached icons and reports
 * the change through onModified. verify checks that the arrays agree in size and range, and
 * recover repairs them in place and then takes the same update path. Icons are cut from the
 * current texture's image over the UV bounding box and cached until cleared.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.graphics3d.texture.GTexture
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CIcon
import com.telvifen.type.CParameterControllableGuid
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.max
import kotlin.math.min

/**
 * アートメッシュ: テクスチャを貼った三角形のメッシュ。
 *
 * メッシュの形は頂点の位置 [positions]・テクスチャ座標 [uvs]・三角形の頂点番号 [indices] が
 * 持ち、キーフォーム（[CArtMeshForm]）は頂点ごとの位置を持つ。メッシュの構成が変わったら
 * [setMeshUpdatedFlag__testImpl] でインスタンスに作り直させる。
 */
@SerializableClass
class CArtMeshSource() : ACDrawableSource() {

    @Serialize
    override var guid: CDrawableGuid = CDrawableGuid()

    @Serialize
    override var id: CDrawableId = CDrawableId()

    /**
     * Each keyform's positions array is expected to hold as many floats as positions; verify
     * checks this and recover enforces it.
     */
    @Serialize
    override val keyforms: CArrayList<CArtMeshForm> = CArrayList()

    /** 頂点の位置（x, y を交互に） */
    @Serialize
    @get:JvmName("positions_")
    @set:JvmName("positions_")
    var positions: FloatArray = FloatArray(0)

    /**
     * The JvmName annotations expose the property accessors to Java as positions_, so this
     * function supplies the getPositions name.
     */
    fun getPositions(): FloatArray = positions

    /** 頂点のテクスチャ座標（u, v を交互に、0..1） */
    @Serialize
    @get:JvmName("uvs_")
    @set:JvmName("uvs_")
    var uvs: FloatArray = FloatArray(0)

    /** 三角形の頂点番号（三つずつ） */
    @Serialize
    @get:JvmName("indices_")
    @set:JvmName("indices_")
    var indices: IntArray = IntArray(0)

    /** 裏向きの三角形を描かない */
    @Serialize
    var culling: Boolean = false

    /** メッシュの構成が変わるたびに増える */
    @DontSerialize
    @Transient
    private var meshVersion: Int = 0

    /**
     * The counter is transient, so it restarts at 0 for each loaded document; compare it with a
     * value seen earlier rather than relying on its absolute number.
     */
    fun getMeshVersion(): Int = meshVersion

    /** 描くテクスチャ（テクスチャの入力から設定される） */
    @DontSerialize
    @Transient
    var texture: GTexture? = null

    /**
     * It is created on the first read of handler and kept afterwards, and it is never serialized.
     */
    @DontSerialize
    @Transient
    private var _handler: ArtMeshHandler? = null

    override val handler: ArtMeshHandler
        get() = _handler ?: ArtMeshHandler(this).also { _handler = it }

    /** このアートメッシュの選択状態 */
    val artMeshSelection: ArtMeshSelection
        get() = handler.getSelection() as ArtMeshSelection

    /**
     * Returns the same object as artMeshSelection.
     */
    val selection_2: ArtMeshSelection
        get() = artMeshSelection

    /** 編集できるメッシュ（[CEditableMeshExtension] が無ければ null） */
    val editableMesh: GEditableMesh2?
        get() = findExtension<CEditableMeshExtension>()?.editableMesh

    /** 頂点の数 */
    val pointCount: Int
        get() = positions.size / 2

    @DontSerialize
    @Transient
    private var iconCache: CIcon? = null

    /** テクスチャの、メッシュが覆う部分を 16x16 に縮めたアイコン（テクスチャが無ければ null） */
    val icon16: CIcon?
        get() {
            // The cached icon is returned until clearIconCache runs. A null result (no 2D texture
            // or no UVs) is not cached, so it is computed again on the next read.
            iconCache?.let { return it }
            return createIcon(ICON_SIZE)?.also { iconCache = it }
        }

    @DontSerialize
    @Transient
    private var icon32Cache: CIcon? = null

    /** [icon16] の 32x32 のもの */
    override val icon32: CIcon?
        get() {
            icon32Cache?.let { return it }
            return createIcon(32)?.also { icon32Cache = it }
        }

    /** テクスチャの、メッシュが覆う部分を [size] x [size] に縮めたアイコン（テクスチャが無ければ null） */
    private fun createIcon(size: Int): CIcon? {
        // Only a GTexture2D with a loaded source image yields an icon; any other texture, or a
        // missing image, returns null.
        val image = (texture as? GTexture2D)?.srcImageResource?.image?.getJBufferedImage() ?: return null
        if (uvs.size < 2) return null
        // The bounds start inverted (min at 1, max at 0) so the first UV pair replaces them. UVs
        // outside 0..1 still widen the box and are clamped only when converted to pixels.
        var minU = 1f; var minV = 1f; var maxU = 0f; var maxV = 0f
        for (i in 0 until uvs.size / 2) {
            minU = min(minU, uvs[i * 2]); maxU = max(maxU, uvs[i * 2])
            minV = min(minV, uvs[i * 2 + 1]); maxV = max(maxV, uvs[i * 2 + 1])
        }
        // Example: UVs spanning u 0.25..0.75 and v 0..0.5 on a 200x100 image give x = 50, y = 0, w
        // = 100, h = 50.
        val x = (minU.coerceIn(0f, 1f) * image.width).toInt()
        val y = (minV.coerceIn(0f, 1f) * image.height).toInt()
        // Width and height are at least 1 pixel but are cut to what remains right of x and below
        // y. A box starting at u = 1 gives x = width and w = 0, which the next check rejects.
        val w = max(1, ((maxU - minU).coerceIn(0f, 1f) * image.width).toInt()).coerceAtMost(image.width - x)
        val h = max(1, ((maxV - minV).coerceIn(0f, 1f) * image.height).toInt()).coerceAtMost(image.height - y)
        if (w <= 0 || h <= 0) return null
        val icon = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = icon.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // A uniform scale fits the longer side into size and centers the shorter one. Example: a
        // 100x50 region at size 16 gives scale 0.16, dw 16, dh 8, drawn at (0,4)-(16,12).
        val scale = min(size.toFloat() / w, size.toFloat() / h)
        val dw = max(1, (w * scale).toInt())
        val dh = max(1, (h * scale).toInt())
        g.drawImage(image, (size - dw) / 2, (size - dh) / 2, (size - dw) / 2 + dw, (size - dh) / 2 + dh, x, y, x + w, y + h, null)
        g.dispose()
        return CIcon(icon)
    }

    /**
     * Drops both icon sizes, so the next read rebuilds them from the current UVs and texture.
     */
    fun clearIconCache() {
        iconCache = null
        icon32Cache = null
    }

    /** メッシュの構成（点・三角形・テクスチャ座標）が変わったことを記録する */
    fun setMeshUpdatedFlag__testImpl() {
        // The version bump and cache clearing come before onModified, so anything reacting to the
        // modification already sees the new version and no stale icon.
        meshVersion++
        clearIconCache()
        onModified()
    }

    /** メッシュが変わったことを記録する（アンドゥ・リドゥの後に作り直させる） */
    fun invalidateMesh() = setMeshUpdatedFlag__testImpl()

    /**
     * メッシュとキーフォームの点の数がそろっているか調べる。[strict] なら、そろっていなければ例外。
     * @return そろっていれば true
     */
    fun verify(strict: Boolean): Boolean {
        // n counts floats, not points. uvs must hold the same float count, every index must name a
        // point below n / 2, the index count must be a multiple of 3, and every keyform must hold
        // n floats.
        val n = positions.size
        val ok = uvs.size == n && indices.all { it in 0 until n / 2 } && indices.size % 3 == 0 &&
            keyforms.all { it.positions.size == n }
        // The exception is thrown only when strict; otherwise the caller gets false and can call
        // recover.
        if (!ok && strict) throw IllegalStateException("mesh is broken : $nameOrIdString (points ${n / 2}, uvs ${uvs.size / 2}, indices ${indices.size})")
        return ok
    }

    /**
     * 点の数のそろわないところを直す: テクスチャ座標とキーフォームを頂点の数に合わせ（足りない点は
     * メッシュの位置で埋め）、範囲の外を指す三角形を外す。
     */
    fun recover() {
        val n = positions.size
        // uvs is cut, or padded with 0, to the float count of positions.
        if (uvs.size != n) uvs = FloatArray(n) { if (it < uvs.size) uvs[it] else 0f }
        // A short keyform takes its missing entries from the mesh's own positions at the same
        // offsets, so new points start at their base position; a long keyform is truncated.
        for (form in keyforms) {
            if (form.positions.size != n) {
                val old = form.positions
                form.positions = FloatArray(n) { if (it < old.size) old[it] else positions[it] }
            }
        }
        val count = n / 2
        val valid = ArrayList<Int>(indices.size)
        // Only whole triples are walked, so a trailing incomplete triple is dropped too. Example:
        // with 3 points, indices [0,1,2, 0,1,5] become [0,1,2].
        for (t in 0 until indices.size / 3) {
            val a = indices[t * 3]; val b = indices[t * 3 + 1]; val c = indices[t * 3 + 2]
            if (a in 0 until count && b in 0 until count && c in 0 until count) {
                valid += a; valid += b; valid += c
            }
        }
        indices = valid.toIntArray()
        // The mesh is always marked updated, even when nothing needed repair.
        setMeshUpdatedFlag__testImpl()
    }

    override fun createInstance(model: CModel): ACParameterControllable = CArtMesh(model, this)

    override fun newGuid(): CParameterControllableGuid = CDrawableGuid()

    override fun assignGuid(guid: CParameterControllableGuid) {
        // The cast throws ClassCastException if a guid of another kind is passed; assignId below
        // casts the same way.
        this.guid = guid as CDrawableGuid
    }

    override fun assignId(id: CParameterControllableId) {
        this.id = id as CDrawableId
    }

    override fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        super.copyBasicSettings(from, to)
        // culling is copied only when both sides are art meshes, after the superclass's copy has
        // run.
        if (from is CArtMeshSource && to is CArtMeshSource) to.culling = from.culling
    }

    override fun reinit(source: com.telvifen.core.ICopyable, param: CopyParam) {
        super.reinit(source, param)
        val src = source as CArtMeshSource
        // The arrays are copied so that the copy and the source can be edited independently, while
        // the texture reference is shared.
        positions = src.positions.copyOf()
        uvs = src.uvs.copyOf()
        indices = src.indices.copyOf()
        texture = src.texture
        // meshVersion is bumped rather than copied, so consumers of this object see a structural
        // change.
        meshVersion++
    }

    override fun deepCopy(param: CopyParam): CArtMeshSource = super.deepCopy(param) as CArtMeshSource

    companion object {
        private const val ICON_SIZE = 16
    }

    /** 編集できるメッシュの拡張（無ければ null） */
    fun getEditableMeshExtension(): CEditableMeshExtension? = findExtension<CEditableMeshExtension>()
}
