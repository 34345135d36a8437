package com.telvifen.cubism.doc.animation.movie.track;

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter;
import com.telvifen.cubism.doc.model.CModelSource;

/**
 * A track that shows a model: the model, and the effect that animates its parameters.
 */
public interface ICubismModelCarrierTrack {

    /**
     * The track itself, for code that holds only this interface.
     */
    ICMvTrack_Source getTrackSource();

    CModelSource getModelSource();

    CMvEffect_Live2DParameter getKeyParam();
}
