/*
 * Orders scene documents by the position of their scene source in the given list.
 */
package com.telvifen.cubism.doc.animation

class SceneDocumentOrderComparator(private val sceneSourceOrder: List<CSceneSource>)
    : Comparator<CSceneDocument> {
    override fun compare(a: CSceneDocument, b: CSceneDocument): Int {
        // indexOf gives -1 for a source not in the list, so such documents sort before all listed
        // ones.
        val order1 = sceneSourceOrder.indexOf(a.sceneSource)
        val order2 = sceneSourceOrder.indexOf(b.sceneSource)
        return compareValues(order1, order2)
    }
}
