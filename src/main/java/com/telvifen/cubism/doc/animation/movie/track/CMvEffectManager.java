package com.telvifen.cubism.doc.animation.movie.track;

import com.telvifen.core.CopyParam;
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect;
import com.telvifen.cubism.doc.model.id.CEffectId;
import com.telvifen.serialize.SerializableClass;

import java.util.ArrayList;
import java.util.List;

/**
 * The effects of a track, in the order they are shown in the timeline and applied.
 */
@SerializableClass
public class CMvEffectManager {

    private ICMvTrack_Source track;

    private ArrayList<ICMvEffect> effectList = new ArrayList<>();

    /**
     * For the serializer; the track stays null until setTrack.
     */
    @Deprecated
    public CMvEffectManager() {
    }

    public CMvEffectManager(ICMvTrack_Source track) {
        this.track = track;
    }

    public ICMvTrack_Source getTrack() {
        return track;
    }

    /** Moves the manager and every effect to [track]. */
    public void setTrack(ICMvTrack_Source track) {
        // The effects follow the manager, so after this call they all name the manager's track.
        this.track = track;
        for (ICMvEffect effect : effectList) {
            effect.setTrack(track);
        }
    }

    public List<ICMvEffect> getEffectList() {
        return effectList;
    }

    public void addEffect(ICMvEffect effect) {
        addEffect(effect, -1);
    }

    /** Adds [effect] at [index] (at the end when negative) and puts it on this manager's track. */
    public void addEffect(ICMvEffect effect, int index) {
        // The effect is put on this track before it is stored. It is not taken out of any other
        // manager's list it is in.
        effect.setTrack(track);
        if (index < 0 || index > effectList.size()) {
            effectList.add(effect);
        } else {
            effectList.add(index, effect);
        }
    }

    public boolean removeEffect(ICMvEffect effect) {
        // The removed effect keeps its track.
        return effectList.remove(effect);
    }

    /** The effect with [id], or null. */
    public ICMvEffect getEffect(CEffectId id) {
        for (ICMvEffect effect : effectList) {
            // When two effects share an id, the first in list order is returned.
            if (effect.getId().equals(id)) {
                return effect;
            }
        }
        return null;
    }

    /** A manager for [newTrack] holding deep copies of these effects. */
    public CMvEffectManager copyFor(ICMvTrack_Source newTrack, CopyParam param) {
        // The copies go through addEffect, so each is put on newTrack and kept in the same order.
        CMvEffectManager copy = new CMvEffectManager(newTrack);
        for (ICMvEffect effect : effectList) {
            copy.addEffect((ICMvEffect) effect.deepCopy(param));
        }
        return copy;
    }
}
