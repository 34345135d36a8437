/*
 * Serves as the dialog's enabled check, returning validateNames for the shared table data, which
 * also sets or clears the status label.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

internal class ValidateInputAction(
    private val list: ArrayList<Any>,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return validateInput()
    }

    fun validateInput(): Boolean {
        // メインテーブルの値検証
        return ParameterGroupListDialog.validateNames(list)
    }
}
