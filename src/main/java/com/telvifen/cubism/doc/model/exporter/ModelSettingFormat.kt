/*
 * Mirrors the model settings JSON as mutable classes for JSONIC. @JvmField makes each property a
 * public field, and its JSONHint name gives the JSON key. Reader decodes a UTF-8 file straight
 * into a Setting that holds FileReferences, Groups and HitAreas.
 */
package com.telvifen.cubism.doc.model.exporter

import net.arnx.jsonic.JSON
import net.arnx.jsonic.JSONHint
import java.io.File

/**
 * モデルの設定ファイル（JSON）の形: 書き出したモデルのファイル（moc・テクスチャ・物理演算・
 * 表情・モーション…）への参照、パラメータのグループ、当たり判定。
 */
object ModelSettingFormat {
    /** 設定ファイル全体 */
    class Setting {
        @JvmField
        @field:JSONHint(name = "Version")
        var version: Int = 3

        @JvmField
        @field:JSONHint(name = "FileReferences")
        var fileReferences: FileReferences = FileReferences()

        @JvmField
        @field:JSONHint(name = "Groups")
        var groups: List<Group>? = null

        @JvmField
        @field:JSONHint(name = "HitAreas")
        var hitAreas: List<HitArea>? = null

        /** ファイルへの参照（[fileReferences] と同じもの） */
        val settings: FileReferences
            /**
             * Marked ignore so this alias stays out of JSON handling and FileReferences does not
             * appear under a second key.
             */
            @JSONHint(ignore = true) get() = fileReferences
    }

    /** 書き出したファイルへの参照 */
    class FileReferences {
        @JvmField
        @field:JSONHint(name = "Moc")
        var mocFileName: String? = null

        /**
         * The list starts empty and non-null, but its entries may be null.
         */
        @JvmField
        @field:JSONHint(name = "Textures")
        var textures: List<String?> = ArrayList()

        @JvmField
        @field:JSONHint(name = "Physics")
        var physicsFileName: String? = null

        @JvmField
        @field:JSONHint(name = "Pose")
        var poseFile: String? = null

        @JvmField
        @field:JSONHint(name = "DisplayInfo")
        var displayName: String? = null

        @JvmField
        @field:JSONHint(name = "Expressions")
        var expressions: List<FileRef?>? = null

        /**
         * Both the string keys and the motion lists in this map may be null.
         */
        @JvmField
        @field:JSONHint(name = "Motions")
        var motions: MutableMap<String?, List<MotionRef?>?>? = null

        @JvmField
        @field:JSONHint(name = "UserData")
        var userData: String? = null

        /** モーションシンクの設定ファイル */
        @JvmField
        @field:JSONHint(name = "MotionSync")
        var motionSync: String? = null

        /** カーソル追従の設定ファイル */
        @JvmField
        @field:JSONHint(name = "Ctc3")
        var ctc3: String? = null
    }

    /** 名前の付いたファイルへの参照（表情など） */
    class FileRef {
        @JvmField
        @field:JSONHint(name = "Name")
        var name: String? = null

        @JvmField
        @field:JSONHint(name = "File")
        var file: String? = null
    }

    /** モーションのファイルへの参照 */
    class MotionRef {
        @JvmField
        @field:JSONHint(name = "File")
        var file: String? = null

        @JvmField
        @field:JSONHint(name = "Name")
        var name: String? = null

        @JvmField
        @field:JSONHint(name = "Sound")
        var sound: String? = null

        /**
         * Fade times are stored as strings, so callers that need numbers must parse them.
         */
        @JvmField
        @field:JSONHint(name = "FadeInTime")
        var fadeIn: String? = null

        @JvmField
        @field:JSONHint(name = "FadeOutTime")
        var fadeOut: String? = null
    }

    /** パラメータなどのグループ（目パチ・リップシンクなど） */
    class Group {
        @JvmField
        @field:JSONHint(name = "Target")
        var target: String? = null

        @JvmField
        @field:JSONHint(name = "Name")
        var name: String? = null

        @JvmField
        @field:JSONHint(name = "Ids")
        var ids: List<String>? = null
    }

    /** 当たり判定 */
    class HitArea(
        @JvmField
        @field:JSONHint(name = "Id")
        var id: String? = null,
        @JvmField
        @field:JSONHint(name = "Name")
        var name: String? = null,
    )

    /** 設定ファイルを読む */
    object Reader {
        /**
         * Reads the whole file as UTF-8 and then decodes it into a Setting; no exception is caught
         * here, so I/O and parse errors reach the caller.
         */
        fun read(file: File): Setting = JSON.decode(file.readText(Charsets.UTF_8), Setting::class.java)
    }
}
