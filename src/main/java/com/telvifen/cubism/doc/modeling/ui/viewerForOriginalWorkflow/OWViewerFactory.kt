/*
 * Builds viewers for one drop frame and, being a no-argument function, can be passed wherever a
 * viewer supplier is expected.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

/**
 * OWViewerDropFrame から OWViewer を生成するファクトリ
 */
internal class OWViewerFactory(private val frame: OWViewerDropFrame) : () -> OWViewer {

  override fun invoke() = createViewer()

  /**
   * OWViewerインスタンスを作成します。
   *
   * @return OWViewerインスタンス
   */
  fun createViewer(): OWViewer {
    // Each call returns a new viewer bound to the same frame.
    return OWViewer(frame)
  }

}
