/*
 * Holds what one line mesh is built from: the sampled path, the brush, the texture layout and the
 * per-point horizontal texture coordinates, all stored and read through plain accessors without
 * checks.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line

/**
 * 線のメッシュの元: 曲線の上の点の並び（[mesh]）と、点ごとのテクスチャの横の座標（[texCoords]）。
 */
class LineGeometry {

    private var mesh: PathOutput = PathOutput()
    private var brush: CArtPathBrush? = null
    private var layout: CArtPathBrush.TextureUvData = CArtPathBrush.TextureUvData()
    /**
     * texCoords() returns this live list, so callers fill it in place.
     */
    private val texCoords = ArrayList<Float>()

    fun setMesh(mesh: PathOutput) {
        this.mesh = mesh
    }

    fun mesh(): PathOutput = mesh

    fun setBrush(brush: CArtPathBrush?) {
        this.brush = brush
    }

    fun setTextureLayout(layout: CArtPathBrush.TextureUvData) {
        this.layout = layout
    }

    /** テクスチャの使う範囲 */
    fun textureRange(): CArtPathBrush.TextureUvData = layout

    fun texCoords(): ArrayList<Float> = texCoords
}
