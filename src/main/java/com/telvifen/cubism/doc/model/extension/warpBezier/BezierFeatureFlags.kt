/*
 * Global mutable switches; bezierEnabled picks each BezierWarpHelper method's branch.
 */
package com.telvifen.cubism.doc.model.extension.warpBezier

object BezierFeatureFlags {
    var fastPath = false
    var bezierEnabled = true
}
