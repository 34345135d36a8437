/*
 * Callback that detaches a hint entity from the scene graph, then disposes it.
 */
package com.telvifen.cubism.view.context

internal class HintRemovalAction(private val viewContext: CEViewContext, private val entity: HintEntity) : () -> Unit {
	override fun invoke() {
		viewContext.sceneGraph.objectsOnComponent.children.remove(entity)
		entity.disposeAll()
	}
}
