package com.telvifen.util

/**
 * OS ごとに違う GUI の振る舞い (= [PlatformUtil])
 */
typealias PlatformInfo = PlatformUtil
