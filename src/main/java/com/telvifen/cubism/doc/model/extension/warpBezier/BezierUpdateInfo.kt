/*
 * Snapshot of grid sizes and versions that BezierWarpState compares to detect changes.
 */
package com.telvifen.cubism.doc.model.extension.warpBezier

data class BezierUpdateInfo(
    var bezierCol: Int,
    var bezierRow: Int,
    var col: Int,
    var row: Int,
    var paramUpdateVersion: Int,
    var warpUpdateVersion: Int
)
