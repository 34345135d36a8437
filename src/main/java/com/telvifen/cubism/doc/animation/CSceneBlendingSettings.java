package com.telvifen.cubism.doc.animation;

import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CSceneGuid;
import com.telvifen.type.Guid;

import java.util.ArrayList;

/**
 * How the viewer plays the scenes of an animation: scene groups (scenes blended together) and
 * playlists (scenes and scene groups played one after another).
 */
@SerializableClass
public class CSceneBlendingSettings {

    private ArrayList<SceneGroup> sceneGroups = new ArrayList<>();

    private ArrayList<Playlist> playlists = new ArrayList<>();

    /**
     * The live list, not a copy: adding to or removing from it changes the settings.
     */
    public ArrayList<SceneGroup> getSceneGroups() {
        return sceneGroups;
    }

    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    /** Scenes played together, each with its weight. */
    @SerializableClass
    public static class SceneGroup {
        /**
         * Each new group gets a fresh scene guid, and playlist items refer to the group by this
         * guid.
         */
        private Guid guid = new CSceneGuid();
        private String name = "";
        private ArrayList<SceneGroupItem> list = new ArrayList<>();

        public Guid getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<SceneGroupItem> getList() {
            return list;
        }
    }

    /** A scene of a scene group. */
    @SerializableClass
    public static class SceneGroupItem {
        private CSceneGuid sceneGuid;
        /**
         * An item made without a weight counts fully (1).
         */
        private float weight = 1f;

        /**
         * Leaves the scene guid null; the other constructor is the one that sets it.
         */
        @Deprecated
        public SceneGroupItem() {
        }

        public SceneGroupItem(CSceneGuid sceneGuid) {
            this.sceneGuid = sceneGuid;
        }

        public CSceneGuid getSceneGuid() {
            return sceneGuid;
        }

        public float getWeight() {
            return weight;
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }
    }

    /** Scenes and scene groups played in order. */
    @SerializableClass
    public static class Playlist {
        private String name = "";
        private ArrayList<PlaylistItem> list = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<PlaylistItem> getList() {
            return list;
        }
    }

    /** A scene or a scene group of a playlist, by its guid. */
    @SerializableClass
    public static class PlaylistItem {
        /**
         * Typed as Guid, so one item can hold either a scene guid or a scene group guid.
         */
        private Guid guid;

        @Deprecated
        public PlaylistItem() {
        }

        public PlaylistItem(Guid guid) {
            this.guid = guid;
        }

        public Guid getGuid() {
            return guid;
        }
    }
}
