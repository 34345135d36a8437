/*
 * Exposes the CSceneInstance that an implementing type works on.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.animation.CSceneInstance

interface HasSceneInstance {
  val sceneInstance: CSceneInstance
}
