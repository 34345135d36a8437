package com.telvifen.ui

interface IAbstractOption : IOption {
  var _optionOfIOption: HashMap<Any, Any?>?

  override fun put(key: Any, value: Any) {
    if (_optionOfIOption == null) {
      _optionOfIOption = HashMap()
    }
    _optionOfIOption!![key] = value
  }

  /**
   * Returns the default while no option has been stored yet; once the map exists, a key mapped to
   * null also yields the default.
   */
  override fun getOrDefault(key: Any, default: Any?): Any? {
    val map = _optionOfIOption ?: return default
    return map[key] ?: default
  }

  override fun <T> getOrPut(
    key: Any,
    defaultValue: () -> T
  ): T {
    // The map is created lazily on first write, so objects that never set options allocate
    // nothing.
    if (_optionOfIOption == null) {
      _optionOfIOption = HashMap()
    }
    // The stored value is cast to T without a check, so reading a key back as a different type
    // fails later at the use site.
    @Suppress("UNCHECKED_CAST")
    return _optionOfIOption!!.getOrPut(key, defaultValue) as T
  }
}
