package jp.telvifen.type_editor

/**
 * 輪郭上の整数の点。輪郭の点列（IntPoint の配列）の要素をそのまま辺の端点として扱うので、IntPoint と同じ型。
 */
typealias EditorEdge = IntPoint
