/*
 * Callbacks through which item views report image capture, navigation between positions with an
 * updated flag, and scanning progress.
 */
package com.belratro.outbound.utils

interface HandlesItemEvents {
    fun captureLineImage(position: Int);
    fun onPreviousClick(position: Int, updated: Boolean);
    fun onNextClick(position: Int, updated: Boolean);
    fun onNextNonCompletedClick(position: Int, updated: Boolean);
    fun enableFinishButtonIfSomethingHasBeenScanned()
}
