/*
 * Keeps a serialized list of topology observers for an art mesh source and notifies them before
 * and after a topology change. The before-change notification and save-time verification both drop
 * observers that are extensions no longer listed among their owner's extensions. Verification also
 * drops observers whose owner is not the object stored under its guid in the model's object map.
 * The after-change notification calls every observer without pruning, and each observer is handled
 * in its own try block so one that throws does not stop the rest.
 */
package com.telvifen.cubism.doc.model.extension.structureObserver

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.VerifyState

@SerializableClass
class CTopologyObserverExtension : ACExtension {
  // オブザーバー
  @Serialize
  val observers: CArrayList<ITopologyObserver> = CArrayList()

  /**
   * コピー＆ペーストが有効かどうか
   */
  @DontSerialize
  @HideInInspector
  override val isCopyPasteAvailable: Boolean
    get() = false

  @Deprecated("fot serialize")
  constructor() : super()


  constructor(owner: CArtMeshSource) : super(owner)

  @DontSerialize
  @HideInInspector
  override val isSingleExtensionInObject: Boolean
    get() = true


  public override fun deepCopy(copyParam: CopyParam): CTopologyObserverExtension {
    return super.deepCopy(copyParam) as CTopologyObserverExtension
  }


  override fun reinit(copySource: ICopyable, copyParam: CopyParam) {
    // A source of another type leaves this instance unchanged.
    if (copySource !is CTopologyObserverExtension) {
      return
    }

    super.reinit(copySource, copyParam)
  }


  override fun verify(isSaving: Boolean, state: VerifyState) {
    // Only runs when saving; loading leaves the list as is.
    if (!isSaving) {
      return
    }

    // モデルに属すすべてのオブジェクトリストの取得
    @Suppress("UNCHECKED_CAST")
    val verifyObjectDictionary = state.cache().getOrPut(VERIFY_OBJECT_DICTIONARY) {
      // Built once per VerifyState under the cache key, so every instance verified with the same
      // state reuses one map.
      owner.modelSource.allObjectMap
    }!! as Map<Any?, Any?>


    // Removal goes through the iterator so the list can shrink while it is walked.
    val iterator = observers.iterator()
    while (iterator.hasNext()) {
      val observer = iterator.next()
      try {
        // 参照が切れたオブザーバーの削除
        if (observer is ACExtension) {
          if (!observer.owner
                  .extensions
                  .contains(observer)
          ) {
            if (DebugUtil.isLocalDebug()) {
              AppLogger.warn("[ALEX LOCAL] removed unused observer : $observer"
              )
            }

            iterator.remove()
            continue
          }

          // モデルに属しているオブジェクトとして登録されているか
          val objectRegisteredToModel = verifyObjectDictionary[observer.owner.guid]
          // Identity check: a null lookup or a different object under the same guid both mean the
          // owner is not part of this model.
          if (objectRegisteredToModel !== observer.owner) {
            if (DebugUtil.isLocalDebug()) {
              AppLogger.warn(
                  "[ALEX LOCAL] removed unlinked observer : $observer"
              )
            }

            iterator.remove()
            continue
          }

          // Extension observers that pass both checks are kept; any other type falls through to
          // the log and is kept too.
          continue
        }

        if (DebugUtil.getDeveloperMode()) {
          AppLogger.error("not supported type : $observer")
        }
      } catch (t: Throwable) {
        t.printStackTrace()
      }
    }

    // Warning only; a count above 20 changes nothing.
    if (observers.size > 20 && DebugUtil.isLocalDebug()) {
      AppLogger.error("[ALEX LOCAL] Too much TopologyObserver!!")
    }
  }

  /**
   * トポロジーが変更される前に通知する
   *
   * @param model イベントを発行したモデル
   */
  fun fireTopologyWillChange(model: CModel) {
    val event = TopologyWillChangeEvent(model)
    val iterator = observers.iterator()
    while (iterator.hasNext()) {
      val observer = iterator.next()
      try {
        if (observer is ACExtension) {
          // Same detachment pruning as verify, without the guid check; a pruned observer is not
          // notified.
          if (!observer.owner
                  .extensions
                  .contains(observer)
          ) {
            if (DebugUtil.isLocalDebug()) {
              AppLogger.warn("[ALEX LOCAL] removed unused observer : $observer"
              )
            }

            iterator.remove()
            continue
          }
        } else if (DebugUtil.getDeveloperMode()) {
          AppLogger.error("not supported type : $observer")
        }

        observer.topologyWillChange(event)
      } catch (t: Throwable) {
        t.printStackTrace()
      }
    }
  }


  /**
   * トポロジーが変更された後に通知する
   *
   * @param model       イベントを発行したモデル
   * @param isSucceeded true: 成功した場合, false: 失敗した場合
   */
  fun fireTopologyChanged(model: CModel, isSucceeded: Boolean) {
    val event = TopologyChangedEvent(model, isSucceeded)

    for (observer in observers) {
      try {
        observer.topologyChanged(event)
      } catch (t: Throwable) {
        t.printStackTrace()
      }
    }
  }


  override val treeAccess: ListTreeAccess = ObserverTreeAccess(this)


  companion object {
    // Prefixed with the class name to keep it apart from other entries in the shared verify cache.
    private const val VERIFY_OBJECT_DICTIONARY = "CTopologyObserverExtension:VERIFY_OBJECT_DICTIONARY"
  }
}
