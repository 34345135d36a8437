package com.telvifen.graphics

import com.telvifen.serialize.SerializableClass

/**
 * Interface to inform which images CImage uses
 */
@SerializableClass
interface ICImageResourceUser
