package com.telvifen.undo

/**
 * Key that names a kind of undo; each key is its own object and is compared by identity.
 */
interface IUndoTypeKey
