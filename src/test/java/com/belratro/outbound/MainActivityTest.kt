package com.belratro.outbound

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : BackendTestBase() {
    @Test
    fun startStoresTheExtrasAndListsThePickLists() {
        val main = launchMain().get()
        waitFor { main.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        println(visibleTexts(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.list_container).visibility)
    }
}
