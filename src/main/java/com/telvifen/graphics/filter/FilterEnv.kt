package com.telvifen.graphics.filter

/**
 * Settings of one filter run, shared by the filter instances it updates.
 *
 * @param isTrace log the begin and end of every value update
 */
class FilterEnv(val isTrace: Boolean = false)
