/*
 * Base for track sources that refer to a resource by guid in the scene's resource manager. Only
 * the guid is serialized, and resourceRef resolves it on every access. setup passes the resolved
 * reference to setResource, which registers the resource in the root group if it is missing and
 * adds this track as a user. dispose removes that registration, and resetName copies the resource
 * file's name unless the user has renamed the track.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CResourceGuid
import com.telvifen.type.CTrackGuid
import jp.lanlanex.util.DebugFlags

/**
 * リソースにリンクする可能性のあるトラックの種類のミックスイン
 *
 */

@SerializableClass
abstract class ICMvTrack_Linked<T> : ICMvTrack_Source {

	@Serialize
	protected var _resourceGuid: CResourceGuid? = null

	/**
	 * Throws if read before a guid has been assigned by setResource or deserialization.
	 */
	@DontSerialize
	val resourceGuid: CResourceGuid
		get() = this._resourceGuid!!

	@DontSerialize
	open val resourceRef: ICResourceRef<T>
		get() {
			// A guid that the manager does not know raises IllegalStateException, with the
			// manager's debug string in the message.
			val entry = this.sceneSource.resourceManager.getResource(this.resourceGuid)
			return entry?.resourceRef as ICResourceRef<T>?
					?: throw IllegalStateException("Resource is not found $resourceGuid in $name/ ${sceneSource.resourceManager.debugString}")
		}

	@DontSerialize
	internal var DEBUG_DUMP = false

	@DontSerialize
	@get:JvmName("isResourceFileExists_")
	val isResourceFileExists: Boolean
		get() {
			// Answers false for an unknown guid, but still throws when no guid has been set.
			val entry = sceneSource.resourceManager.getResource(resourceGuid)
			return entry != null
		}


	@Deprecated("fot serialize")
	constructor() {
	}


	constructor(_sceneSource: CSceneSource, name: String, guid: CTrackGuid = CTrackGuid()) :
			super(_sceneSource, name, guid) {
	}

	override fun dispose() {
		// Failures are printed and swallowed, so dispose completes even when the resource can no
		// longer be resolved.
		try {
			resourceRef.removeResourceUser(this)
			resourceRef.dispose(true)
		} catch (e: Throwable) {
			e.printStackTrace()
		}
	}


	//
// ユーザーが名前を変更していなければ、リソースファイル名をトラック名にする
//
	override fun resetName() {
		if (DEBUG_DUMP) {
			System.out.printf("======================================================================\t\t\t\t\t@@CIMvTrack_Linked\n")
			System.out.printf("resetName\n")
			System.out.printf("fileName : %s\t\t\t\t\t@CIMvTrack_Linked\n", "" + resourceRef.srcFile!!.name)
			System.out.printf("this.getName() : %s\t\t\t\t\t@@CIMvTrack_Linked\n", "" + name)
			System.out.printf("userRenamed    : %s\t\t\t\t\t@CIMvTrack_Linked\n", "" + isUserRenamed)
			DebugFlags.dumpStack(10)
			System.out.printf("======================================================================\t\t\t\t\t@@CIMvTrack_Linked\n")
		}

		if (!isUserRenamed) {
			// If the resource has no source file, the early return keeps the current name.
			name = resourceRef.srcFile?.name ?: return
		}
	}

	protected fun setResource(res: ICResourceRef<T>) {
		// Detaches this track from its previous resource before switching; resourceRef needs both
		// a guid and a scene source to resolve.
		if (this._resourceGuid != null && this._sceneSource != null) {
			this.resourceRef.removeResourceUser(this)
		}
		this._resourceGuid = res.guid

		// Adds a resource entry only when none exists for the guid, so repeated calls do not
		// duplicate it.
		if (sceneSource.resourceManager.getResource(res.guid) == null) {
			val resourceData = CResourceData(sceneSource.resourceManager, res)
			sceneSource.resourceManager.rootGroup.add(resourceData)
		}


		res.addResourceUser(this)

	}

	override fun setup(sceneSource: CSceneSource) {
		super.setup(sceneSource)
		// Re-resolves the stored guid, so setup throws unless the manager already holds that
		// resource.
		setResource(this.resourceRef)
	}

}
