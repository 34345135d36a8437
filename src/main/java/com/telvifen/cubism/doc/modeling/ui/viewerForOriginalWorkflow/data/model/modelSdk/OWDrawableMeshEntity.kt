/*
 * Mesh entity for art meshes in the viewer, exposing mesh geometry, base-colour opacity and
 * visibility through the ArtMeshEntity contract.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk

import com.telvifen.cubism.doc.animation.paramCtrl.track.ArtMeshEntity
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CDrawableGuid

/**
 * OW時のアートメッシュのメッシュエンティティ.
 */
class OWDrawableMeshEntity : GSimpleMeshEntity(), ArtMeshEntity {

  @HideInInspector
  var vertexPositionsDidChange: Boolean = true


  /**
   * The mesh is reported invisible whenever vertexPositionsDidChange is false; the flag starts as
   * true.
   */
  @HideInInspector
  override val isInvisible: Boolean
    get() = vertexPositionsDidChange.not()


  override fun hasNonZeroOpacity(): Boolean {
    val opacity = meshRenderer.curMaterial.getColor("baseColor")
    // The elvis operator binds before the comparison, so a missing baseColor counts as alpha 0 and
    // gives false.
    return opacity?.alpha ?: 0.0f > 0
  }


  /**
   * オブジェクト座標での頂点座標.
   */
  override fun getPositions(): FloatArray {
    // This throws if no mesh has been set on the container yet.
    return meshContainer.mesh!!.positions
  }


  /**
   * フラットな頂点ID配列.
   */
  override fun getIndices(): IntArray {
    return meshContainer.mesh!!.indices
  }


  /**
   * 自分自身.
   */
  override val entity: GEntity
    get() = this


  /**
   * ドローアブルGUID.
   */
  override val artMeshGuid: CDrawableGuid?
    get() = null

}
