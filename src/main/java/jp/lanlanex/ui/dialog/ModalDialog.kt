package jp.lanlanex.ui.dialog

/** The modal OK/Cancel dialog of the toolkit ([com.telvifen.ui.window.ModalDialog]). */
typealias ModalDialog = com.telvifen.ui.window.ModalDialog
