/*
 * Feeds a load-carrier code into the fragment's input, then dispatches an Enter key-down to the
 * host activity. The code then goes through the same path as a typed entry.
 */
package com.belratro.outbound.fragments

import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity

internal class LoadCarrierInputHandler(
    private val pickListFragment: PickListItemFragment,
) : (String) -> Unit {
    override fun invoke(value: String) {
        pickListFragment.loadCarrierInput.setText(value)
        (pickListFragment.handlesItemEvents as AppCompatActivity).dispatchKeyEvent(
            KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        )
    }
}
