package jp.lanlanex.graphics.viewer.listener

/**
 * Told where the user clicked on a viewer canvas, in model (image) coordinates.
 */
fun interface ComponentProvider {
    /**
     * The coordinates are model units, not panel pixels. A fun interface can be given as a lambda.
     */
    fun clicked(x: Double, y: Double)
}
