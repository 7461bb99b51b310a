/*
 * Builds and shows a new AlertDialog on each show() call. The constructor only holds the texts and
 * the action.
 */
package com.belratro.outbound.dialogs

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog

/**
 * Asks for confirmation: the message (and the details, if any) with a confirm button that runs
 * onConfirm and a cancel button that only closes.
 */
class ConfirmDialog(
    private val context: Context,
    private val message: String,
    private val title: String,
    private val confirmText: String,
    private val onConfirm: () -> Unit,
    private val details: CharSequence? = null
) {
    fun show() {
        val text = SpannableStringBuilder(message)
        // The details go under a blank line. SpannableStringBuilder keeps any spans in them, such
        // as formatted HTML.
        if (!details.isNullOrEmpty()) text.append("\n\n").append(details)
        // An empty title is passed as null, so the dialog shows no title bar.
        AlertDialog.Builder(context)
            .setTitle(title.ifEmpty { null })
            .setMessage(text)
            .setPositiveButton(confirmText) { _, _ -> onConfirm() }
            .setNegativeButton("Annuleren", null)
            .show()
    }
}
