package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.type.CAffine

/**
 * Reads where and how a track is shown at a frame from its visual effect: position, anchor,
 * scale, rotation and opacity. A track without a visual effect stays where it is, fully opaque.
 */
class TrackVisualHandler(val track: ICMvTrack_Source) {

    /** Opacity (0..1) at [framePos] of the scene. */
    fun opacityAtFrame(framePos: FramePos): Double =
        track.visualEffect?.attrOpacity?.getDoubleValue(framePos.framePos) ?: 1.0

    /** Opacity (0..1) at [sec] seconds of the scene. */
    fun opacityAtTime(sec: Double): Double =
        track.visualEffect?.attrOpacity?.getDoubleValueBySec(sec) ?: 1.0

    /**
     * Track to parent transform at [frame]: the anchor is moved to the origin, then the track is
     * scaled, rotated (degrees) and moved to its position.
     */
    fun localToParentAffine(frame: Int): CAffine {
        val affine = CAffine()
        // Without a visual effect the transform is the identity.
        val effect = track.visualEffect ?: return affine
        val position = effect.attrXY.getPoint(frame)
        val anchor = effect.attrAnchorXY.getPoint(frame)
        // Each call applies before the earlier ones, so a point is moved by minus the anchor,
        // scaled, rotated, then moved to the position. Example: anchor (10,0), scale 2, no
        // rotation and position (100,50) map (11,0) to (1,0), then (2,0), then (102,50).
        affine.translate(position.x.toDouble(), position.y.toDouble())
        affine.rotate(Math.toRadians(effect.attrRotation.getDoubleValue(frame)))
        affine.scale(effect.attrScaleX.getDoubleValue(frame), effect.attrScaleY.getDoubleValue(frame))
        affine.translate(-anchor.x.toDouble(), -anchor.y.toDouble())
        return affine
    }
}
