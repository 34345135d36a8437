/*
 * Describes a brush that draws an art path with a texture: how the texture is laid along the
 * curve, its UV ranges, sprite atlas data and the texture inputs it uses. deepCopy builds an empty
 * brush and fills it through reinit, which copies each nested settings object; a duplicate gets a
 * fresh GUID. createExportData and applyExportData move the name and layout settings to and from a
 * serializable form, and the export side also writes the texture image as PNG bytes.
 * ArtPathBrush_forUndo takes a full copy of a brush and writes it back into the same brush object
 * on undo.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line

import com.telvifen.cubism.doc.model.extension.textureInput.ACTextureInputData
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathDrawingCurveType
import com.telvifen.cubism.doc.model.id.CArtPathBrushId
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.texture.GTexture
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CArtPathBrushGuid
import java.io.ByteArrayOutputStream

/**
 * アートパスのブラシ: 線に貼るテクスチャと、その貼り方（[drawingCurveType] と [textureUvData]、
 * スプライトのときは [spriteData]）。
 */
@SerializableClass
class CArtPathBrush() : ICopyable {

    /**
     * テクスチャの使う範囲（0..1）。縦は [up]..[down]（内側は [upInter]..[downInter]）、横は
     * 入り [inStart]..[repeatStart]・繰り返し [repeatStart]..[repeatEnd]・抜き [repeatEnd]..[outEnd]。
     */
    @SerializableClass
    class TextureUvData() : ICopyable {
        /**
         * The defaults split the texture into quarters: the full 0..1 vertically with an inner
         * band of 0.25..0.75, and horizontally 0.25 for the start, the middle half repeated and
         * 0.25 for the end.
         */
        @Serialize var up: Float = 0f
        @Serialize var upInter: Float = 0.25f
        @Serialize var downInter: Float = 0.75f
        @Serialize var down: Float = 1f
        @Serialize var inStart: Float = 0f
        @Serialize var repeatStart: Float = 0.25f
        @Serialize var repeatEnd: Float = 0.75f
        @Serialize var outEnd: Float = 1f

        /**
         * The cast throws for a source of another type; all eight fields are copied.
         */
        override fun reinit(source: ICopyable, param: CopyParam) {
            val s = source as TextureUvData
            up = s.up; upInter = s.upInter; downInter = s.downInter; down = s.down
            inStart = s.inStart; repeatStart = s.repeatStart; repeatEnd = s.repeatEnd; outEnd = s.outEnd
        }
    }

    /** スプライト（アトラスに並べた画像を線に沿って繰り返す）の設定 */
    @SerializableClass
    class SpriteData() : ICopyable {
        /** アトラスの大きさの情報 */
        @Serialize @set:JvmName("atlasSizeInfo_") var atlasSizeInfo: Any? = null
        /** アトラスの中の各画像の範囲 */
        @Serialize @set:JvmName("atlasUvInfo_") var atlasUvInfo: Any? = null

        fun setAtlasSizeInfo(info: Any?) {
            atlasSizeInfo = info
        }

        fun setAtlasUvInfo(info: Any?) {
            atlasUvInfo = info
        }

        /**
         * The atlas values are typed Any?, so they are copied through ICopyable.copyValue instead
         * of being assigned.
         */
        override fun reinit(source: ICopyable, param: CopyParam) {
            val s = source as SpriteData
            atlasSizeInfo = ICopyable.copyValue(s.atlasSizeInfo)
            atlasUvInfo = ICopyable.copyValue(s.atlasUvInfo)
        }
    }

    /** 線に貼るテクスチャ */
    @SerializableClass
    class TextureInput() : ICopyable {
        /**
         * The runtime texture is not serialized, so after loading it stays null until it is set.
         */
        @DontSerialize
        @Transient
        @set:JvmName("texture_")
        var texture: GTexture? = null

        /** 線の断面の位置（スプライトの区切り） */
        @Serialize @set:JvmName("positions_") var positions: Any? = null

        fun setTexture(texture: GTexture?) {
            this.texture = texture
        }

        fun setPositions(positions: Any?) {
            this.positions = positions
        }

        /**
         * The texture object is shared with the source, while positions go through copyValue.
         */
        override fun reinit(source: ICopyable, param: CopyParam) {
            val s = source as TextureInput
            texture = s.texture
            positions = ICopyable.copyValue(s.positions)
        }
    }

    @Serialize
    var guid: CArtPathBrushGuid = CArtPathBrushGuid()

    @Serialize
    var id: CArtPathBrushId = CArtPathBrushId()

    @Serialize
    var name: String = ""

    /**
     * Both accessors are renamed because the default setter would clash with setDrawingCurveType
     * below.
     */
    @Serialize
    @get:JvmName("drawingCurveType_")
    @set:JvmName("drawingCurveType_")
    var drawingCurveType: CArtPathDrawingCurveType = CArtPathDrawingCurveType.TIP_USE

    fun setDrawingCurveType(type: CArtPathDrawingCurveType) {
        drawingCurveType = type
    }

    @Serialize
    var textureUvData: TextureUvData = TextureUvData()

    @Serialize
    var spriteData: SpriteData = SpriteData()

    @Serialize
    var textureInput: TextureInput = TextureInput()

    /** テクスチャの入力（モデル画像・テクスチャアトラスの領域） */
    @Serialize
    val textureInputs: CArrayList<ACTextureInputData> = CArrayList()

    /** モデル画像の入力（無ければ null） */
    val modelImageInput: CTextureInput_ModelImage?
        get() = textureInputs.firstNotNullOfOrNull { it as? CTextureInput_ModelImage }

    /** いま使っているテクスチャの入力 */
    @DontSerialize
    @Transient
    var currentTextureInputData: ACTextureInputData? = null

    /** いまのテクスチャ */
    val texture: GTexture?
        get() = textureInput.texture

    constructor(scope: CModelSource?, name: String, id: CArtPathBrushId = CArtPathBrushId()) : this() {
        this.name = name
        this.id = id
    }

    /**
     * currentTextureInputData is cleared when it is the removed object, compared by identity, so
     * the current selection does not keep a removed input.
     */
    fun removeTextureInput(input: ACTextureInputData) {
        textureInputs.remove(input)
        if (currentTextureInputData === input) currentTextureInputData = null
    }

    /** 貼り方の設定を既定に戻す（テクスチャは保つ） */
    fun setDefault() {
        // Fresh objects replace the curve type, layout and sprite settings; textureInput,
        // textureInputs, the name and the IDs are untouched.
        drawingCurveType = CArtPathDrawingCurveType.TIP_USE
        textureUvData = TextureUvData()
        spriteData = SpriteData()
    }

    /** ファイルに書き出すデータ（テクスチャの画像も含む） */
    fun createExportData(): BrushExportData = BrushExportData().also { data ->
        data.name = name
        data.id = id
        data.guid = guid
        data.drawingCurveType = drawingCurveType
        // The layout and sprite settings are deep-copied, so later edits to the brush do not
        // change the export data.
        data.textureUvData = textureUvData.deepCopy() as TextureUvData
        data.spriteData = spriteData.deepCopy() as SpriteData
        data.positions = ICopyable.copyValue(textureInput.positions)
        // Image bytes are written only when the texture is a GTexture2D with a source image;
        // otherwise textureImage stays null.
        data.textureImage = (texture as? GTexture2D)?.srcImageResource?.image?.let { image ->
            ByteArrayOutputStream().also { image.writeImageAsPng(it) }.toByteArray()
        }
    }

    /** 書き出したデータの名前と貼り方の設定を写す（ID・テクスチャは写さない） */
    fun applyExportData(data: BrushExportData) {
        // guid, id, the texture and the texture inputs are left as they are.
        name = data.name
        drawingCurveType = data.drawingCurveType
        textureUvData = data.textureUvData.deepCopy() as TextureUvData
        spriteData = data.spriteData.deepCopy() as SpriteData
        textureInput.positions = ICopyable.copyValue(data.positions)
    }

    /**
     * Builds an empty brush and fills it through reinit, so copying and restoring share one path.
     */
    override fun deepCopy(param: CopyParam): CArtPathBrush {
        val ret = CArtPathBrush()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val s = source as CArtPathBrush
        // A duplicate gets a fresh GUID; any other copy keeps the source GUID.
        guid = if (param.isDuplicate()) CArtPathBrushGuid() else s.guid
        id = s.id
        name = s.name
        drawingCurveType = s.drawingCurveType
        textureUvData = s.textureUvData.deepCopy() as TextureUvData
        spriteData = s.spriteData.deepCopy() as SpriteData
        textureInput = s.textureInput.deepCopy() as TextureInput
        // Cleared first, so reinit on an existing brush replaces its inputs instead of appending
        // to them.
        textureInputs.clear()
        s.textureInputs.forEach { textureInputs.add(it.deepCopy(param) as ACTextureInputData) }
        // The current input is found by its index in the source list and mapped to the copy at
        // that index; if it is not in that list, indexOf gives -1 and getOrNull yields null.
        currentTextureInputData = s.currentTextureInputData?.let { cur -> textureInputs.getOrNull(s.textureInputs.indexOf(cur)) }
    }

    override fun toString(): String = name

    /** ブラシをファイルに書き出すデータ */
    @SerializableClass
    class BrushExportData() {
        @Serialize var name: String = ""
        @Serialize var id: CArtPathBrushId = CArtPathBrushId()
        /** 書き出したブラシの GUID（貼り付けたアートパスのブラシの参照を付け替えるのに使う） */
        @Serialize var guid: CArtPathBrushGuid? = null
        @Serialize var drawingCurveType: CArtPathDrawingCurveType = CArtPathDrawingCurveType.TIP_USE
        @Serialize var textureUvData: TextureUvData = TextureUvData()
        @Serialize var spriteData: SpriteData = SpriteData()
        @Serialize var positions: Any? = null

        /** テクスチャの画像（PNG） */
        @Serialize var textureImage: ByteArray? = null

        /** テクスチャ（画像が無ければ null） */
        val texture: GTexture?
            get() = textureImage?.let { GTexture2D(CImageResource(CWritableImage.fromBytes(it))) }
    }

    /** ブラシの設定の Undo 用の取り分け（同じブラシに書き戻す） */
    class ArtPathBrush_forUndo(private val brush: CArtPathBrush, private val snapshot: CArtPathBrush? = null) : ICopyable {
        /**
         * Taking a copy of this wrapper makes a backup copy of the brush as it is now, while the
         * wrapper still points to the live brush.
         */
        override fun deepCopy(param: CopyParam): ICopyable = ArtPathBrush_forUndo(brush, brush.deepCopy(CopyParam.backupParam))

        override fun reinit(source: ICopyable, param: CopyParam) {
            // A wrapper holding no snapshot restores nothing; otherwise the snapshot is written
            // back into the same brush object, so references to that brush stay valid.
            val s = (source as ArtPathBrush_forUndo).snapshot ?: return
            brush.reinit(s, CopyParam.backupParam)
        }
    }
}
