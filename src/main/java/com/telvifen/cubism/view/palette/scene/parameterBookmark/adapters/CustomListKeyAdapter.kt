/*
 * Builds adapters that expose a CustomListKeyObject's title, parameter id list and window position
 * through the ParameterBookmarkAdapter interface. The companion builds the key object in one of
 * several ways: from a drawable, from another adapter, from a user action, or from a title and an
 * id list. fromAction passes track-view actions to fromTrackAction, which picks the hit art mesh
 * with the largest depth value across parameter-control track instances. Other actions go to
 * fromActionFormLookup, which picks the nearest hit drawable in a form animation view.
 * createTitled first runs the title through uniqueTitle, so it does not repeat a window title or
 * the title of an existing key object.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.type.CPoint
import com.telvifen.type.CollectionUtil
import com.telvifen.util.text.IdSuffixIncrementer
import com.telvifen.util.text.IdSuffixParser

/**
 * プリセットと CustomListKeyObject を橋渡しするアダプタ．
 * @param keyObject 橋渡しする CustomListKeyObject．
 * @param track 所属するトラック．
 */
class CustomListKeyAdapter(
    val keyObject: CustomListKeyObject,
    track: IParameterBookmarkHolder
) : ParameterBookmarkAdapter(keyObject, track) {

    /** @inheritDoc */
    override val name: String
        get() = keyObject.title

    /** @inheritDoc */
    override fun collectParamIds() = keyObject.paramIdList

    /** @inheritDoc */
    override fun acceptsParam(id: CParameterId) = true

    /** @inheritDoc */
    override fun setWindowPos(point: CPoint) {
        // The position is stored on the key object, so another adapter built around the same key
        // object sees it too.
        keyObject.lastWindowPos = point
    }

    companion object Factory {
        /**
         * 追従対象となるドローワブルから CustomListKeyAdapter を生成する．
         */
        fun create(
            drawable: ACDrawable,
            holder : IParameterBookmarkHolder,
            context: CEViewContext
        ): CustomListKeyAdapter {
            val keyObj = CustomListKeyObject(drawable, holder, context)
            return CustomListKeyAdapter(
                keyObject = keyObj,
                track = holder
            )
        }

        /**
         * プリセットから生成する．
         */
        fun fromAdapter(adapter : ParameterBookmarkAdapter): CustomListKeyAdapter {
            val keyObject = CustomListKeyObject(adapter)
            return CustomListKeyAdapter(
                keyObject = keyObject,
                track = adapter.holder
            )
        }

        /**
         * アクションから生成する．
         */
        fun fromAction(action: ActionContext): CustomListKeyAdapter? {
            // MovieTrackActionManager actions take the track path, and every other action is
            // handled as an ActionFormLookup.
            return if(action is MovieTrackActionManager){
                fromTrackAction(action)
            }else{
                fromActionFormLookup(action as ActionFormLookup)
            }
        }

        /**
         * パラメータ制御トラックのアクションから生成する．
         */
        fun fromTrackAction(action: MovieTrackActionManager): CustomListKeyAdapter? {
            // ヒットしたオブジェクトが含まれているか判定する．
            val hitInstance = action.getHitObjects()?.filterIsInstance<ParamCtrlTrackInstance>() ?: return null
            // No parameter-control track instance was hit, so there is nothing to build a key
            // from.
            if (hitInstance.isEmpty()) {
                return null
            }

            // ヒットしたフレーム毎のオブジェクトのうち, 最も手前のオブジェクトを特定する．
            val frontItem = hitInstance
                .flatMap { collectTriples(it) }
                .maxByOrNull { it.third }
                ?: return null

            // frontItem holds the track instance, the hit art mesh and its depth, and the holder
            // comes from that instance's controllable track source rather than from the action.
            // Example: hits at depths 3 and 7 pick the depth-7 mesh and the track of its instance.
            val track = frontItem.first.controllableTrackSource
            val frontObj = frontItem.second
            val viewContext = action.sceneViewContext

            val keyObj = CustomListKeyObject(
                sampleObj = frontObj,
                holder = track,
                viewContext = viewContext
            )

            return CustomListKeyAdapter(
                keyObject = keyObj,
                track = track
            )
        }

        /**
         * 形態アニメーションビューのアクションから生成する．
         */
        fun fromActionFormLookup(action : ActionFormLookup): CustomListKeyAdapter? {

            // Only a form animation view supplies the track that the key attaches to, so any other
            // modeling view yields null.
            val modelingViewContext = action.modelingView as? CEViewContext_FormAnimationView ?: return null
            //  対象のオブジェクトを探す．
            val hitDrawables = action.controllableHits?.filter{
                // Hits are dropped when their controllable is not an ACDrawable or when
                // ParameterBookmarkAdapter.acceptsDrawable rejects it.
                val drawable = it.controllable as? ACDrawable
                (drawable != null) && ParameterBookmarkAdapter.acceptsDrawable(drawable) } ?: return null
            // The hit with the smallest squared distance wins, and if no hits are left after
            // filtering the result is null.
            val firstHitDrawable = hitDrawables.minByOrNull{it.distanceSq} ?: return null

            // The view's current track becomes both the key object's holder and the adapter's
            // track.
            val activeTrack = modelingViewContext.track as IParameterBookmarkHolder

            // This cast depends on the filter above, which kept only hits whose controllable was
            // an ACDrawable.
            return CustomListKeyAdapter(
                keyObject = CustomListKeyObject(
                    sampleObj = firstHitDrawable.controllable!! as ACDrawable,
                    holder = activeTrack,
                    viewContext = modelingViewContext
                ),
                track = activeTrack
            )
        }

        /**
         * タイトルとパラメータ ID の一覧から生成する．
         */
        fun createTitled(
            title: String,
            paramIds: List<CParameterId>,
            track : IParameterBookmarkHolder
        ): CustomListKeyAdapter {
            // The key starts empty, and its title, parameter ids and owner track are filled in
            // afterwards.
            val keyObj = CustomListKeyObject()
            keyObj.title = uniqueTitle(
                source = track.trackSource.sceneSource,
                proposal = title
            )
            CollectionUtil.addAll(keyObj.paramIdList, paramIds.toMutableList())
            // The owner track is recorded only by its guid.
            keyObj.ownerTrackGuid = track.trackGuid
            return CustomListKeyAdapter(
                keyObject = keyObj,
                track = track
            )
        }

        /**
         * The used titles are the document window manager's titles plus the title of every key
         * object in the scene's bookmark carrier track set. A scene with no document adds no
         * window titles.
         */
        fun uniqueTitle(source: CSceneSource, proposal: String): String {
            // タイトルが重複していたらサフィックスを修正する．
            val usedTitles = source.document?.windowManager?.titles ?: emptyList()
            val attachedTitles = source.parameterBookmarkCarrierTrackSet.allKeyObjectList.map { it.title }
            val uniqueTitles = (usedTitles + attachedTitles).distinct()
            // A title that is not yet in use is returned unchanged.
            if (!uniqueTitles.contains(proposal)) {
                return proposal
            }

            // サフィックスを特定し, 重複しないインデックスを得る．
            val proposalSplit = IdSuffixParser.instance.splitNumberSuffix(proposal)
            // If the split gives an empty suffix, candidates start at "2". For example, a taken
            // "Face" split into "Face" and "" makes "Face2" the first candidate. A title that
            // already has a suffix starts from that suffix.
            val suffix = if(proposalSplit.second == "") "2" else proposalSplit.second
            var index : String = suffix
            // The loop stops only when IdSuffixIncrementer produces a suffix whose candidate is
            // not in the used set.
            while(uniqueTitles.contains(proposalSplit.first + index)){
                index = IdSuffixIncrementer.instance.increment(index)
            }
            return proposalSplit.first + index
        }

        /**
         * マウスが対象とするオブジェクトの一覧を摘出する．
         */
        private fun collectTriples(trackInstance: ParamCtrlTrackInstance): List<Triple<ParamCtrlTrackInstance, ACDrawable, Int>> {

            // ヒットしたフレームに含まれるオブジェクトを特定する．
            val hitObjects = ArrayList<Triple<ParamCtrlTrackInstance, ACDrawable, Int>>()
            // Each cache entry pairs an id with a depth. Ids whose entity is not a CArtMesh are
            // skipped, and the depth becomes the third value that fromTrackAction maximises.
            trackInstance.hitTestObjectCache.forEach { id_depthTuple ->
                (trackInstance.getArtMeshEntity(id_depthTuple.first) as? CArtMesh)?.let { drawable ->
                    hitObjects.add(
                        Triple(trackInstance, drawable, id_depthTuple.second)
                    )
                }
            }
            // 不透明度が 0 のオブジェクトは無視する．
            return hitObjects.filter { it.second.hasNonZeroOpacity() }
        }
    }
}
