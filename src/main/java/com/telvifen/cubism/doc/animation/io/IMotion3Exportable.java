package com.telvifen.cubism.doc.animation.io;

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_EyeBlink;
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_LipSync;
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter;
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible;
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault;
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source;
import com.telvifen.type.CResourceGuid;

import java.util.HashMap;

/**
 * A track whose animation can be written as a motion file ({@link MotionExporter}): the curves of
 * its model parameters, part visibility, opacity, lip sync and eye blink, and its user data.
 */
public interface IMotion3Exportable {

    /** The track itself. */
    ICMvTrack_Source getTrackSource();

    /** The guid of the linked model; the same model's track is looked up by it in other scenes. */
    CResourceGuid getResourceGuidExportable();

    /**
     * The effects that curves are written from: model parameters, part visibility, the track's
     * default visual (opacity), lip sync and eye blink.
     */
    CMvEffect_Live2DParameter getKeyParam();

    CMvEffect_Live2DPartsVisible getPartsVisible();

    CMvEffect_VisualDefault getTrackVisualEffect();

    CMvEffect_LipSync getLipSync();

    CMvEffect_EyeBlink getEyeBlink();

    /** The user data texts by frame, in frame order. */
    HashMap<Integer, String> getTrackUserData();
}
