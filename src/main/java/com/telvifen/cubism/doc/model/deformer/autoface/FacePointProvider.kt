package com.telvifen.cubism.doc.model.deformer.autoface

interface FacePointProvider {
    // Returns the computed point values, or null when they are unavailable
    fun getPoints(): List<Float>?
    fun initSolver(cellKey: FacePart)
}
