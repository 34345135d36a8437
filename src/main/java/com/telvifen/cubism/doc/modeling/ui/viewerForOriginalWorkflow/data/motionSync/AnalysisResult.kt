/*
 * Wraps a list of per-frame maps from key to value and gives read access by frame index; each
 * index must lie in 0 until frameCount, or the list lookup throws.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync

class AnalysisResult(analysisResultForViewer: List<Map<String, Float>>) {
    private val frames = analysisResultForViewer
    val frameCount = frames.size

    fun isEmpty(): Boolean = frames.isEmpty()
    fun getValue(index: Int, key: String): Float? = frames[index][key]
    fun getKeys(index: Int): Set<String> = frames[index].keys
    fun getEntries(index: Int): List<Pair<String, Float>> = frames[index].entries.map { it.key to it.value }
}
