package com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters;

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter;
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source;
import com.telvifen.cubism.doc.model.CModelSource;
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkLabelSet;
import com.telvifen.type.CTrackGuid;

/**
 * パラメータブックマークを持つトラック: a track of a scene that shows a model and carries the
 * bookmark labels ([getBookMarkLabelSet]) of that model's parameters.
 */
public interface IParameterBookmarkHolder {

    /** The bookmark labels of the track. */
    ParameterBookmarkLabelSet getBookMarkLabelSet();

    /** The model the track shows. */
    CModelSource getModelSource();

    /** The track itself. */
    ICMvTrack_Source getTrackSource();

    /** The effect holding the parameter keys of the track (null when it has none). */
    CMvEffect_Live2DParameter getKeyParam();

    /** The guid of the track. */
    default CTrackGuid getTrackGuid() {
        // Delegates to the helper, so the guid is read from the track source in one place.
        return ParameterBookmarkHolderUtils.getTrackGuid(this);
    }

    /** Helpers shared by the holders. */
    final class ParameterBookmarkHolderUtils {
        /**
         * The class holds only static helpers and is never instantiated.
         */
        private ParameterBookmarkHolderUtils() {
        }

        public static CTrackGuid getTrackGuid(IParameterBookmarkHolder holder) {
            return holder.getTrackSource().getGuid();
        }

        /** The holder as a source or target of copying labels. */
        public static ParameterBookmarkTrackAdapter getBookmarkAdapter(IParameterBookmarkHolder holder) {
            // Every call makes a new adapter, so two calls never return the same object.
            return new ParameterBookmarkTrackAdapter(holder);
        }
    }
}
