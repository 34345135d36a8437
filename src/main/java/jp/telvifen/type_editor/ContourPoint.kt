package jp.telvifen.type_editor

/**
 * 輪郭上の整数の点（ガイド点の集合に入れる）。EditorEdge と同じ集合に渡されるので IntPoint と同じ型。
 */
typealias ContourPoint = IntPoint
