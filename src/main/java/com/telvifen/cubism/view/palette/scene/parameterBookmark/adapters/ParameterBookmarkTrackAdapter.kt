/*
 * Wraps a bookmark holder so one track's parameter bookmarks can be listed and copied. On
 * construction it takes a snapshot of every label in the holder at the timeline's current frame.
 * Each label is paired with the track transform and a view matrix sized to the canvas.
 * addMissingBookmark turns such an entry back into a label through the copier and records the edit
 * in a group undo.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkCopier
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.multiply
import com.telvifen.type.CAffine
import com.telvifen.type.CTrackGuid
import com.telvifen.undo.GroupUndo

class ParameterBookmarkTrackAdapter(
    val holder: IParameterBookmarkHolder
) {

    /**
     * Computed once, when the adapter is created, so later changes to the labels or the frame need
     * a new adapter.
     */
    val entries =buildEntries()

    private fun buildEntries():List<ParameterBookmarkLabelInfo>{
        val frameTime= FramePos(TimelineState.currentFrame())
        return holder.bookMarkLabelSet.labels.map { label->
            val trackAffine =
                holder.trackSource.getLogicalToTrackTransform(frameTime) ?: CAffine()
            val canvasSize = holder.trackSource.sceneSource.canvas.pixelSize
            val viewAffine = multiply(
                    GMatrix44.scale(
                        canvasSize.width.toFloat(),
                        canvasSize.height.toFloat(),
                        1f
                    ),
                    GMatrix44.translate(0.5f,0.5f,0f)
                )

            // Every entry built here is marked complete.
            ParameterBookmarkLabelInfo(
                label,
                true,
                label.title,
                trackAffine,
                viewAffine
            )
        }
    }

    fun addMissingBookmark(
        undo: GroupUndo,
        entry: ParameterBookmarkLabelInfo
    ){


        // The entry is skipped when any existing label satisfies entry.equals, so one already
        // present is not added again.
        if(holder.bookMarkLabelSet.labels.any { entry.equals(it) }==false){
            val keyObject= ParameterBookmarkCopier.createKeyObject(
                holder.trackSource.sceneSource,
                holder.trackGuid,
                entry.sampleKey,
                entry.localToTrackAffine,
                entry.canvasToViewMat
            )

            // The undo from addLabel is appended to the caller's group, so the whole copy can be
            // undone together.
            undo+=holder.trackSource.sceneSource.handler.addLabel(keyObject)
        }

    }

    fun getModelSource(): CModelSource {
        return holder.modelSource
    }

    fun getTrackGuids(): List<CTrackGuid> {
        return listOf(holder.trackGuid)
    }

    fun getTrackName():String{
        return holder.trackSource.name
    }

    fun hasAnyParameter(entry: ParameterBookmarkLabelInfo?): Boolean {
        if (entry == null) { return false }

        // True only if at least one id resolves in this holder's model; an empty id list yields
        // false.
        return entry.sampleKey.paramIdList.any { id->
            holder.modelSource.parameterSourceSet[id] != null
        }
    }

}
