/*
 * Orders scene sources by scene name; compareValues puts null names first.
 */
package com.telvifen.cubism.doc.animation

class SceneSourceNameComparator : Comparator<CSceneSource> {
    override fun compare(a: CSceneSource, b: CSceneSource): Int {
        return compareValues(a.sceneName, b.sceneName)
    }
}
