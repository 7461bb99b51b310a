/*
 * End-to-end checks of MainActivity against the test back end. They cover what the start screen
 * shows for no open orders, one, a few or many, and looking an order up by typing, by the hand
 * scanner, by the camera or by tapping a row. They also cover the sign-in and camera-permission
 * paths at start. Each lookup is verified through the PickList parcelled into the intent that
 * MainActivity starts for a result.
 */
package com.belratro.outbound

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.outbound.models.PickList
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.visibleTexts
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : BackendTestBase() {
    /**
     * The pick list travels as a Parcelable under the pick_list_key string, and !! fails the test
     * if it is missing.
     */
    private fun pickListOf(intent: Intent) = intent.getParcelableExtra<PickList>(app.getString(R.string.pick_list_key))!!

    private fun text(id: Int) = main.findViewById<TextView>(id)

    /** More than five open orders: MainActivity shows the lookup form. */
    private fun serveManyOrders() = serve {
        val orders = getJSONArray("orders")
        // Copies the first order three times, with a fresh id and the numbers 2000, 2001 and 2002.
        repeat(3) { orders.put(JSONObject(orders.getJSONObject(0).toString()).put("id", UUID.randomUUID()).put("number", 2000 + it)) }
    }

    @Test
    fun startStoresTheSignInExtrasAndListsThePickLists() {
        launchMain()
        val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // All sign-in extras, including the Boolean dontScanProducts, are copied into the app's
        // shared preferences.
        assertEquals(server.token, prefs.getString(app.getString(R.string.saved_token_key), null))
        assertEquals(server.url, prefs.getString(app.getString(R.string.saved_root_url_key), null))
        assertTrue(prefs.getBoolean(app.getString(R.string.dont_scan_product_outbound_key), false))
        val rows = visibleTexts(main.findViewById<View>(R.id.fragment_container)).joinToString("\n")
        // Each order shows as two texts, its number and its debtor code, in the back end's order.
        assertEquals("Order 1001\nDebiteur: KLANT01\nOrder 1002\nDebiteur: KLANT02\nOrder 1003\nDebiteur: KLANT01", rows)
        main.findViewById<Button>(R.id.back_btn).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun startShowsNoPickListsOpensTheOnlyOneOrShowsTheLookupForm() {
        // With every order marked DONE none is open, so the empty text and the reload button
        // appear.
        serve { getJSONArray("orders").let { orders -> (0 until orders.length()).forEach { orders.getJSONObject(it).put("status", "DONE") } } }
        launchMain()
        assertEquals(app.getString(R.string.no_picklists), text(R.id.no_picklists_txt).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.reload_btn).visibility)

        // Removing index 2 before index 1 keeps the indexes valid and leaves only order 1001,
        // which opens at once without a list.
        serve { getJSONArray("orders").apply { remove(2); remove(1) } }
        launchMain()
        assertEquals("1001", pickListOf(startedForResult()).orderNumber)

        // With many orders the list is hidden and the order-number form is shown instead.
        serveManyOrders()
        launchMain()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.order_number_input).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.list_container).visibility)
    }

    @Test
    fun startWithoutTokenOpensTheSignIn() {
        launchMain(signInIntent(token = null))
        // Without a token MainActivity starts the login link and finishes.
        assertEquals("belratro://login", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(main.isFinishing)
    }

    @Test
    fun startWithoutCameraPermissionAsksForIt() {
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        // Built directly instead of through launchMain, because the permission request comes
        // during setup and nothing else has to finish.
        val activity = Robolectric.buildActivity(MainActivity::class.java, signInIntent()).setup().get()
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun lookupOpensThePickListOfTheTypedOrder() {
        serveManyOrders()
        launchMain()
        val input = main.findViewById<CustomTextInput>(R.id.order_number_input)
        input.setText("1002")
        main.findViewById<Button>(R.id.lookup_btn).performClick()
        // The input stays disabled while the lookup runs and is enabled again once the pick list
        // has come back.
        assertFalse(input.isEnabled)
        val pickList = pickListOf(startedForResult())
        // Order 1002 maps to pick list 5002, whose lines come in the order P-300, then P-100.
        assertEquals(5002, pickList.pickListNumber)
        assertEquals(listOf("P-300", "P-100"), pickList.lines.map { it.productCode })
        assertTrue(input.isEnabled)

        input.setText("1001")
        // The Enter key starts the same lookup as the button.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("1001", pickListOf(startedForResult()).orderNumber)
    }

    @Test
    fun lookupOfAnUnknownOrderShowsTheError() {
        serveManyOrders()
        launchMain()
        main.findViewById<CustomTextInput>(R.id.order_number_input).setText("9999")
        main.findViewById<Button>(R.id.lookup_btn).performClick()
        waitFor { text(R.id.error_txt).visibility == View.VISIBLE }
        // For an unknown number the back end answers with a server error. The error text names the
        // order, and the button is enabled again for another try.
        assertEquals("Picklist voor order 9999: fout op de server.", text(R.id.error_txt).text)
        assertTrue(main.findViewById<View>(R.id.lookup_btn).isEnabled)
    }

    @Test
    fun handScannerScanLooksTheOrderUp() {
        launchMain()
        // The hand scan comes through the broadcast path, so this also covers Scanner's
        // registration in MainActivity.
        scan("1003")
        assertEquals(5003, pickListOf(startedForResult()).pickListNumber)
    }

    @Test
    fun cameraScanLooksThePickListUpByItsNumber() {
        serveManyOrders()
        launchMain()
        main.findViewById<Button>(R.id.scan_qr_code_btn).performClick()
        // The camera flow runs step by step. The scanner activity is built from MainActivity's
        // intent, and its capture request is checked. A QR code holding pick list number 5002 is
        // written where the scanner reads its photo, and the OK result is delivered. The decoded
        // number goes to MainActivity's callback, which opens order 1002.
        val scannerIntent = shadowOf(main).nextStartedActivityForResult.intent
        val scanner = Robolectric.buildActivity(CameraBarcodeScannerActivity::class.java, scannerIntent).setup().get()
        val capture = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        writeBarcode(File(scanner.externalCacheDir, "Barcode.jpg"), "5002")
        shadowOf(scanner).receiveResult(capture.intent, android.app.Activity.RESULT_OK, null)
        assertTrue(scanner.isFinishing)
        assertEquals("1002", pickListOf(startedForResult()).orderNumber)
    }

    @Test
    fun tappingARowOpensThatOrder() {
        launchMain()
        val rows = main.findViewById<LinearLayout>(R.id.fragment_container)
        // The second row has index 1, and its click target is the row's inner layout.
        rows.getChildAt(1).findViewById<View>(R.id.linear_layout).performClick()
        assertEquals("1002", pickListOf(startedForResult()).orderNumber)
    }

    private fun writeBarcode(file: File, text: String) {
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        // BitMatrix is true for dark modules. -0x1000000 is opaque black and -1 opaque white, so
        // the image decodes back to the text.
        for (x in 0 until 240) for (y in 0 until 240) bitmap.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
