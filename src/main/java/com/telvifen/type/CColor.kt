/*
 * Holds an RGBA colour as four floats meant for 0..1; a new instance is opaque black, since only a
 * starts at 1. The red, green, blue, alpha, argb, jColor and xmlString properties have no backing
 * fields and are marked DontSerialize; they only read or write r, g, b and a. Integer and hex
 * inputs pass through the argb setter, and outputs pass through to255, which clamps and rounds.
 * Each companion factory and property builds a new instance per call.
 */
package com.telvifen.type

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.type.GVector4
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import java.awt.Color
import javax.swing.UIManager
import kotlin.math.roundToInt

/**
 * RGBA の色。各成分は 0..1 の float で持つ。
 *
 * r, g, b, a と同じ値を red, green, blue, alpha としても読み書きでき、
 * Java形式の getRed() などと java.awt.Color への変換（jColor）も持つ。
 * Int / Long をとるコンストラクタは 0xAARRGGBB として読む。
 */
@SerializableClass
class CColor : ICopyable, Cloneable
{
    // No setter clamps these. A value such as 1.5 stays in r and only becomes 255 when argb,
    // jColor or xmlString is read.
    @FloatDef(order = 100)
    var r: Float = 0f

    @FloatDef(order = 110)
    var g: Float = 0f

    @FloatDef(order = 120)
    var b: Float = 0f

    @FloatDef(order = 130)
    var a: Float = 1f

    //----------------------------------------
    // constructor
    //----------------------------------------
    /** 不透明な黒 */
    constructor()

    constructor(r: Float, g: Float, b: Float, a: Float = 1f)
    {
        this.r = r
        this.g = g
        this.b = b
        this.a = a
    }

    /** 0..255 の整数成分 */
    constructor(r: Int, g: Int, b: Int, a: Int = 255) : this(r / 255f, g / 255f, b / 255f, a / 255f)

    /** 0xAARRGGBB */
    constructor(argb: Int)
    {
        // The argb setter unpacks each byte into 0..1: 0x80FF0000 gives a = 128/255 (about 0.502),
        // r = 1, g = 0 and b = 0.
        this.argb = argb
    }

    /** 0xAARRGGBB（下位32ビット） */
    constructor(argb: Long) : this(argb.toInt())

    /**
     * java.awt.Color(int, boolean) と同じく、hasAlpha が false なら上位8ビットを無視して不透明にする。
     */
    constructor(argb: Int, hasAlpha: Boolean) : this(if (hasAlpha) argb else (argb or 0xFF000000.toInt()))

    // Color.rgb already carries alpha in its top byte, so a translucent AWT colour keeps its
    // alpha.
    constructor(c: Color) : this(c.rgb)

    constructor(c: CColor) : this(c.r, c.g, c.b, c.a)

    /** "#RRGGBB" / "#AARRGGBB" 形式。読めない文字列は IllegalArgumentException */
    constructor(s: String) : this(parse(s) ?: throw IllegalArgumentException("illegal color : $s"))

    //----------------------------------------
    // aliases
    //----------------------------------------
    @HideInInspector
    @DontSerialize
    var red: Float
        // These accessors get JVM names of their own because the getRed function declared below
        // would otherwise clash with this property's generated getRed; green, blue and alpha do
        // the same.
        @JvmName("redValue") get() = r
        @JvmName("redValue") set(v)
        {
            r = v
        }

    @HideInInspector
    @DontSerialize
    var green: Float
        @JvmName("greenValue") get() = g
        @JvmName("greenValue") set(v)
        {
            g = v
        }

    @HideInInspector
    @DontSerialize
    var blue: Float
        @JvmName("blueValue") get() = b
        @JvmName("blueValue") set(v)
        {
            b = v
        }

    @HideInInspector
    @DontSerialize
    var alpha: Float
        @JvmName("alphaValue") get() = a
        @JvmName("alphaValue") set(v)
        {
            a = v
        }

    fun getRed(): Float = r

    fun getGreen(): Float = g

    fun getBlue(): Float = b

    fun getAlpha(): Float = a

    /** 0xAARRGGBB */
    @HideInInspector
    @DontSerialize
    var argb: Int
        get() = (to255(a) shl 24) or (to255(r) shl 16) or (to255(g) shl 8) or to255(b)
        set(v)
        {
            // ushr and the 0xFF mask take one unsigned byte per channel, so 0xFF000000, a negative
            // Int, still gives a = 1.
            a = ((v ushr 24) and 0xFF) / 255f
            r = ((v ushr 16) and 0xFF) / 255f
            g = ((v ushr 8) and 0xFF) / 255f
            b = (v and 0xFF) / 255f
        }

    /** java.awt.Color（新しいインスタンス） */
    @HideInInspector
    @DontSerialize
    val jColor: Color
        // A new Color is built from argb on each read, with hasAlpha true so the top byte becomes
        // its alpha. JvmName keeps this getter clear of getJColor below.
        @JvmName("jColorValue") get() = Color(argb, true)

    fun getJColor(): Color = jColor

    fun toColor(): Color = jColor

    /** "#AARRGGBB"。fromXmlString / parse で読める */
    @HideInInspector
    @DontSerialize
    val xmlString: String
        get() = String.format("#%08X", argb)

    //----------------------------------------
    // operations
    //----------------------------------------
    fun set(c: CColor): CColor
    {
        // Returns this so the call can be chained; the source's floats are copied without
        // rounding.
        r = c.r
        g = c.g
        b = c.b
        a = c.a
        return this
    }

    /** (r, g, b, a) のベクトル */
    fun toGVector4(): GVector4 = GVector4(r, g, b, a)

    /** RGB に a を掛けた色（a は省略時この色の alpha） */
    fun toPremultiplied(a: Float = this.a): CColor = CColor(r * a, g * a, b * a, a)

    /** this から c への線形補間。t=0 で this、t=1 で c */
    fun interpolate(c: CColor, t: Float): CColor =
        CColor(r + (c.r - r) * t, g + (c.g - g) * t, b + (c.b - b) * t, a + (c.a - a) * t)

    /** 同じ値の新しいインスタンス */
    fun copy(): CColor = CColor(this)

    /** 同じ値の新しいインスタンス（成分はすべて値なので deep copy と同じ） */
    fun copyDeep(): CColor = CColor(this)

    /** 同じ値の新しいインスタンス */
    fun shallowCopy(): CColor = CColor(this)

    public override fun clone(): Any = CColor(this)

    /** 同じ値の新しいインスタンス */
    override fun reflectCopy(): CColor = CColor(this)

    //----------------------------------------
    // ICopyable
    //----------------------------------------
    override fun deepCopy(param: CopyParam): CColor = CColor(this)

    override fun reinit(source: ICopyable, param: CopyParam)
    {
        // Only a CColor source is accepted; anything else throws IllegalStateException before this
        // instance changes.
        val src = source as? CColor
            ?: throw IllegalStateException("reinit type mismatch : $source")
        set(src)
    }

    override fun equals(other: Any?): Boolean
    {
        if (other !is CColor)
        {
            return false
        }
        // The floats are compared exactly, so 0.5 and 0.501, which both become 128 in argb, make
        // unequal colours.
        return r == other.r && g == other.g && b == other.b && a == other.a
    }

    override fun hashCode(): Int = ((31 * r.hashCode() + g.hashCode()) * 31 + b.hashCode()) * 31 + a.hashCode()

    // Prints "#AARRGGBB", for example "#FFFF0000" for opaque red, which parse reads back.
    override fun toString(): String = xmlString

    companion object
    {
        // Clamps to 0..1 before scaling and rounds half up. 1.2 gives 255 and -0.1 gives 0. 0.5
        // gives 127.5, which rounds to 128 and reads back as 128/255.
        private fun to255(v: Float): Int = (v.coerceIn(0f, 1f) * 255f).roundToInt()

        // UIManager.getColor gives null when the look and feel has no colour under key, and
        // fallback is returned then.
        private fun ui(key: String, fallback: CColor): CColor = UIManager.getColor(key)?.let { CColor(it) } ?: fallback

        /**
         * "#RRGGBB"（不透明）または "#AARRGGBB"。先頭の # は複数あってもよく、"0x" でもよい。
         * 読めない文字列・null は null。
         */
        fun parse(s: String?): CColor?
        {
            if (s == null)
            {
                return null
            }
            // trimStart removes every leading '#', so "##FF0000" still parses; a "0x" prefix is
            // stripped after that.
            var hex = s.trim().trimStart('#')
            if (hex.startsWith("0x") || hex.startsWith("0X"))
            {
                hex = hex.substring(2)
            }
            // Parsing as a Long lets eight digits above 7FFFFFFF through; toInt below then keeps
            // the low 32 bits, which is the same 0xAARRGGBB pattern.
            val v = hex.toLongOrNull(16) ?: return null
            // The digit count picks the form. Six digits are forced opaque, so "#FF8000" gives r
            // 1, g 128/255, b 0 and a 1, and eight digits take alpha from the first two. Other
            // lengths, such as three-digit shorthand, give null.
            return when (hex.length)
            {
                6 -> CColor(v.toInt(), false)
                8 -> CColor(v.toInt())
                else -> null
            }
        }

        fun fromString(s: String?): CColor? = parse(s)

        /** xmlString の逆変換 */
        fun fromXmlString(s: String?): CColor? = parse(s)

        /** 既定の色（不透明な白。掛け合わせても色を変えない） */
        fun defaultColor(): CColor = CColor(1f, 1f, 1f, 1f)

        fun createDefault(): CColor = defaultColor()

        /** 2値画像の前景（白） */
        fun foreground(): CColor = CColor(1f, 1f, 1f, 1f)

        /** 2値画像の背景（黒） */
        fun background(): CColor = CColor(0f, 0f, 0f, 1f)

        fun white(): CColor = CColor(1f, 1f, 1f, 1f)

        fun gray(): CColor = CColor(0.5f, 0.5f, 0.5f, 1f)

        fun yellow(): CColor = CColor(1f, 1f, 0f, 1f)

        fun magenta(): CColor = CColor(1f, 0f, 1f, 1f)

        // The Int constructor divides by 255, so this is r 1, g 152/255, b 110/255 and a 1.
        fun warm(): CColor = CColor(255, 152, 110)

        fun cool(): CColor = CColor(110, 170, 255)

        fun purple(): CColor = CColor(180, 130, 230)

        /** 注意を促す文字・表示の色 */
        fun warningColor(): CColor = CColor(255, 150, 0)

        /** 警告（エラー）表示の色 */
        fun alertColor(): CColor = CColor(230, 50, 50)

        /** 強調表示（半透明） */
        fun highlight(): CColor = CColor(255, 175, 175, 128)

        fun highlightColor(): CColor = highlight()

        /** 画面に重ねる半透明層のもとの色 */
        fun overlayBaseColor(): CColor = CColor(0f, 0f, 0f, 1f)

        /** 画像描画の既定の乗算色（白） */
        fun defaultBaseColor(): CColor = CColor(1f, 1f, 1f, 1f)

        fun defaultLineColor(): CColor = CColor(0f, 0f, 0f, 1f)

        fun defaultStippleColor(): CColor = CColor(1f, 1f, 1f, 1f)

        fun defaultPointColor(): CColor = CColor(1f, 0f, 0f, 1f)

        fun defaultBoneColor(): CColor = CColor(50, 150, 255)

        fun selectedBoneColor(): CColor = CColor(255, 100, 0)

        /** ルック&フィールの文字色 */
        fun defaultTextColor(): CColor = ui("Label.foreground", CColor(0f, 0f, 0f, 1f))

        /** ルック&フィールの枠線の色 */
        fun borderColor(): CColor = ui("Component.borderColor", CColor(0.6f, 0.6f, 0.6f, 1f))

        /** 仮画像の地の色 */
        val baseColor: CColor
            get() = CColor(220, 220, 220)

        /** 仮画像の文字色 */
        val labelColor: CColor
            get() = CColor(80, 80, 80)

        /** 仮画像の強調色 */
        val accentColor: CColor
            get() = CColor(40, 120, 255)

        /** 仮画像の説明文字の色 */
        val captionColor: CColor
            get() = CColor(0, 0, 0)

        /** グラフの文字色 */
        val textColor: CColor
            get() = CColor(0, 0, 0)

        /** グラフの曲線の色 */
        val curveColor: CColor
            get() = CColor(230, 50, 50)

        /** 選択中の表示色 */
        val selected: CColor
            get() = CColor(255, 100, 0)

        /** 無効な対象の表示色 */
        val disabled: CColor
            get() = CColor(128, 128, 128)

        /** デフォーマーが効いていない対象の表示色 */
        val deformerNoEffect: CColor
            get() = CColor(160, 160, 160)
    }
}
