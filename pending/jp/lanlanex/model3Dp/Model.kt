package jp.lanlanex.model3Dp

import jp.lanlanex.design.layer.ImageCanvas

/**
 * A model in the older editor's format, as the model loader fills it in; its art is drawn on
 * [canvas] (null until a model is loaded).
 */
open class Model {
    var canvas: ImageCanvas? = null
}
