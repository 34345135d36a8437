/*
 * Renders a default atlas, builds a text entity from it with two lines of text, rebuilds its mesh
 * and shows it in an entity viewer.
 */
package com.telvifen.cubism.view.statistics

import com.telvifen.graphics3d.component.GMeshContainer
import com.telvifen.graphics3d.entity.viewer.EntityViewer
import com.telvifen.graphics3d.mesh.GMesh2

private object AsciiTextEntityDemo : () -> Unit {
  override fun invoke() {
    GMesh2().normals!!

    GMeshContainer()

    val atlas = AsciiTextAtlas()
    atlas.render()

    GAsciiTextEntity("Text", atlas).also {
      it.text = "Hello world!!\nGood morning!"
      it.updateMesh()

      EntityViewer.show(it)
    }
  }
}
