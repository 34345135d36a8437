package com.telvifen.ui

/**
 * Starts with an empty map; the setter may replace it with null.
 */
class OptionHolder : IAbstractOption {
    override fun get_optionOfIOption(): HashMap<Any, Any>? { return this.options }
    override fun set_optionOfIOption(value: HashMap<Any, Any>?) { this.options = value }
    private var options: HashMap<Any, Any>? = HashMap()
}
