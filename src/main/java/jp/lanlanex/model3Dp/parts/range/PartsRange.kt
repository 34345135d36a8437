package jp.lanlanex.model3Dp.parts.range

import java.io.Serializable

/**
 * The parts a model effect applies to. The one made without arguments, which model tracks
 * give their parameter and part-visibility effects, stands for all parts of the model.
 */
class PartsRange : Serializable
