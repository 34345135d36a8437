package com.telvifen.core

/**
 * Marks the framework's own base objects (widgets and the like), as opposed to document data.
 */
interface ICoreObject
