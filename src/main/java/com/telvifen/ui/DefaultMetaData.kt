/*
 * CMetaData subclass that adds no members of its own.
 */
package com.telvifen.ui

import com.telvifen.meta.CMetaData

class DefaultMetaData : CMetaData()
