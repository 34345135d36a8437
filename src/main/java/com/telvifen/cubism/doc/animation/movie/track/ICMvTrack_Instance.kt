/*
 * Hangs a track entity beneath two wrapper entities and derives the transforms between the track's
 * space and its enclosing scene instance. Each constructor links transformEntity1, then
 * transformEntity2, then this, and gives the outer wrapper a group renderer. That renderer later
 * receives the per-frame opacity and the sort order. The matrix and affine getters walk up
 * parentEntity until they reach a CSceneInstance, wrapping each ancestor's local-to-parent
 * transform around the accumulated one. The inverse getters invert that result.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.graphics3d.component.GGroupRenderer
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.multiply
import com.telvifen.type.CAffine
import com.telvifen.type.CTrackGuid
import com.telvifen.util.MathUtil

abstract class ICMvTrack_Instance : GEntity {

	val sceneInstance: CSceneInstance?
		get() {
			// Walks upward from the direct parent and returns the nearest CSceneInstance ancestor,
			// or null when the chain ends without one.
			var entity: GEntity? = parentEntity
			while (entity != null) {
				if (entity is CSceneInstance) {
					return entity
				}
				entity = entity.parentEntity
			}
			return null
		}

	val guid: CTrackGuid
		get() = source.guid

	abstract val source: ICMvTrack_Source

	// TRANSFORM ///////////////////////////////////////////////////////
	//
	var transformEntity1: GEntity = GEntity("(transform entity1)")
	var transformEntity2: GEntity = GEntity("(transform entity2)")


	constructor() : super() {
		// The outer wrapper becomes the grandparent of this track, so its renderer and transforms
		// apply above the track's own.
		transformEntity1.children.add(transformEntity2)
		transformEntity2.children.add(this)


		transformEntity1.components.addComponent(GGroupRenderer("transparent group"))

	}

	constructor(name: String) : super(name) {
		transformEntity1.children.add(transformEntity2)
		transformEntity2.children.add(this)
		transformEntity1.components.addComponent(GGroupRenderer("transparent group"))
	}

	fun getTrackToCanvasMatrix(): GMatrix44 {
		return this.trackToSceneMatrix
	}

	fun getCanvasToTrackMatrix(): GMatrix44? {
		return this.trackToSceneMatrix.createInverse()
	}


	/**
	 * トラック座標系 -> シーン座標系（シーンインスタンスまでの親の行列を掛け合わせる）
	 *
	 * @return Returns the value of trackToSceneMatrix.
	 */
	val trackToSceneMatrix: GMatrix44
		get() {

			// Starts from the track's own transform and left-multiplies each ancestor's matrix in
			// turn, so ancestors nearer the scene are applied last.
			var targetMatrix = transform.localToParentMatrix
			val groupEntity = parentEntity

			var entity = groupEntity
			while (entity != null && entity !is CSceneInstance) {
				val matrix = entity.transform.localToParentMatrix
				targetMatrix = multiply(matrix, targetMatrix)
				entity = entity.parentEntity
			}

			// When assertions are disabled and no scene instance is found, the loop stops at the
			// root and returns the product of every ancestor.
			assert(entity is CSceneInstance)
			return targetMatrix
		}

	/**
	 * シーン座標系 -> トラック座標系
	 *
	 * @return Returns the value of sceneToTrackMatrix.
	 */
	val sceneToTrackMatrix: GMatrix44?
		get() = trackToSceneMatrix.createInverse()


	/**
	 * トラック座標系（原点なし）-> キャンバス座標系（原点中心）
	 *
	 *
	 * @return 最初から作ったAffine。
	 */
	val trackToSceneAffine: CAffine?
		get() {

			val affine = (transform.localToParentAffine.deepCopy() as CAffine)

			// Same ancestor walk as trackToSceneMatrix, with preConcatenate putting each ancestor
			// outside the accumulated affine.
			var groupEntity: GEntity? = parentEntity
			while (groupEntity != null && groupEntity !is CSceneInstance) {
				affine.preConcatenate(groupEntity.transform.localToParentAffine)

				groupEntity = groupEntity.parentEntity
			}

			// Unlike the matrix form, this returns null when the walk reaches the root without
			// passing a scene instance.
			return if (groupEntity is CSceneInstance) {
				affine
			} else {
				// シーンインスタンスに辿り着けない場合
				null
			}

		}

	/**
	 * キャンバス座標系（原点中心）-> トラック座標系（原点なし）
	 *
	 * @return Returns the value of sceneToTrackMatrix.
	 */
	val sceneToTrackAffine: CAffine?
		get() = trackToSceneAffine?.createInverseSafeSize()

	val trackToCanvasAffine: CAffine?
		get() = trackToSceneAffine

	val canvasToTrackAffine: CAffine?
		get() = trackToSceneAffine?.createInverseSafeSize()

	/** [canvasToTrackAffine] as a 4x4 matrix on the XY plane (null when it has no inverse). */
	@get:JvmName("canvasToTrackMatrixValue")
	val canvasToTrackMatrix: GMatrix44?
		get() = canvasToTrackAffine?.let {
			// Embeds the affine's six terms in a 4x4 with identity Z, placing the translation in
			// the 13th and 14th arguments.
			GMatrix44(
				it.scaleX.toFloat(), it.shearY.toFloat(), 0f, 0f,
				it.shearX.toFloat(), it.scaleY.toFloat(), 0f, 0f,
				0f, 0f, 1f, 0f,
				it.translateX.toFloat(), it.translateY.toFloat(), 0f, 1f)
		}


	/**
	 * Sets the wrapper group's opacity, taken at the override time when the reference has one and
	 * at the frame position otherwise; 1.3 clamps to 1.0 and -0.2 to 0.0.
	 */
	open fun updateTrackInstance_testImpl(canvasView: CEViewContext?, framePos: FramePos, trackRef: TrackReference) {

		// Relies on the GGroupRenderer that each constructor added to transformEntity1.
		val gGroupRenderer = transformEntity1.renderer!! as GGroupRenderer

		val alpha: Float
		if (trackRef.overrideTime() == null) {
			alpha = source.visualHandler.opacityAtFrame(framePos).toFloat()
		} else {
			alpha = source.visualHandler.opacityAtTime(trackRef.overrideTime()!!).toFloat()
		}




		gGroupRenderer.groupOpacity = MathUtil.clamp(alpha, 0.0f, 1.0f)
	}

	fun setZPosition(zPositionInScene: Int) {
		// Negates the scene z position, so a track with z 3 gets order -3 and sorts before a track
		// with z 1 (order -1).
		transformEntity1.renderer!!.sortingLayer = SortingLayer.Track
		transformEntity1.renderer!!.orderInLayer = -zPositionInScene
	}


}
