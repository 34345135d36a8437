package com.telvifen.cubism.doc.animation.movie.effect.attr.xy

import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.graphics3d.type.GVector2

/**
 * An animated point: x and y keyed at frames, read back for any frame. The range fields describe
 * the values the animation passes through, and the key range the first and last key.
 */
interface ICXY_ValueSequence : ICopyable {
    /** The attribute that owns the sequence. */
    var attr: ICMvAttr?

    var curMinX: Double
    /**
     * curMinX/curMaxX and curMinY/curMaxY bound the values the animation passes through on each
     * axis, not the values at the key frames alone.
     */
    var curMaxX: Double
    var curMinY: Double
    var curMaxY: Double

    /** The first key frame; above [keyMax] when there is no key. */
    var keyMin: Int

    /** The last key frame. */
    var keyMax: Int

    /** The key frames in ascending order. */
    fun getKeyFrames(): IntArray

    /**
     * True only when a key lies exactly at [pos]; a frame between keys gives false even though
     * getPoint still returns a point there.
     */
    fun isKeyFrame(pos: Int): Boolean

    /** The point at frame [pos]; before the first key the first key's point, after the last the last one's. */
    fun getPoint(pos: Int): GVector2

    /** Sets the point at [pos], adding a key there if there is none. */
    fun setPointAuto(pos: Int, x: Float, y: Float)

    /** Removes the key at [pos], if there is one. */
    fun removePointAuto(pos: Int)

    /** Removes every key. */
    fun clear()

    /** Marks the cached values as stale. */
    fun setDirty()

    /** Inserts [frameCount] frames at [pos]: keys at or after it move later. */
    fun addFrame(pos: Int, frameCount: Int)

    /** Removes [frameCount] frames from [pos]: keys inside go, later keys move back. */
    fun removeFrame(pos: Int, frameCount: Int)

    /** Prints the keys to the console. */
    fun dump()
}
