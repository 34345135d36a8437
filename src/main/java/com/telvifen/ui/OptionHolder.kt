/*
 * A concrete IAbstractOption whose option map starts as a new, empty HashMap for each instance.
 */
package com.telvifen.ui

class OptionHolder : IAbstractOption {
    override var _optionOfIOption: HashMap<Any, Any?>? = HashMap()
}
