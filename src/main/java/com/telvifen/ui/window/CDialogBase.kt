package com.telvifen.ui.window

/**
 * A modal [CDialog] owned by a [CWindow] (none: an ownerless dialog).
 */
open class CDialogBase(owner: CWindow?, title: String) : CDialog(owner, title)
