/*
 * Shared base for the Robolectric tests. Each test gets a fresh BackendServer fed from
 * stubs/backend-data.json. A test usually calls launchMain or openPickList. These build
 * MainActivity from the sign-in extras and then PickActivity from the intent that MainActivity
 * starts. The test then acts with enter, scan, pick or returnPicture and checks with posted or
 * latestDialog. Replies arrive on background threads, so every wait loops over the main looper.
 * main, pickIntent and pickController are set by those launchers and must not be read before them.
 */
package com.belratro.outbound

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.belratro.core.Scanner
import com.belratro.outbound.fragments.PickListItemFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import java.io.File

/**
 * Starts the back-end stand-in of stubs/ on a free port for each test and launches the app the way
 * the sign-in app does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTestBase {
    lateinit var server: BackendServer
    val app = RuntimeEnvironment.getApplication()

    lateinit var main: MainActivity

    /**
     * The file is read again on every call, so a change made by serve never leaks into later
     * data() calls or other tests.
     */
    fun data(): JSONObject = JSONObject(File("stubs/backend-data.json").readText())

    /** Serves other data from here on. */
    fun serve(change: JSONObject.() -> Unit) {
        // Stops the running server and starts one on the changed copy. signInIntent reads
        // server.url and server.token when it is called, so only launches after serve use the new
        // data.
        server.stop()
        server = BackendServer(data().apply(change)).start()
    }

    @Before
    fun startServer() {
        server = BackendServer(data()).start()
        // Granted before every test so startup does not stop at a permission request.
        // startWithoutCameraPermissionAsksForIt denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // FileProvider keeps the paths of the first test's files in a static cache; each test has
        // its own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The default token is the server's, so the app starts signed in. Passing null sends the app
     * to sign-in, and dontScanProducts defaults to true.
     */
    fun signInIntent(dontScanProducts: Boolean = true, token: String? = server.token): Intent =
        Intent(app, MainActivity::class.java)
            .putExtra(app.getString(R.string.saved_token_key), token)
            .putExtra(app.getString(R.string.saved_root_url_key), server.url)
            .putExtra(app.getString(R.string.saved_account_key), "account")
            .putExtra(app.getString(R.string.saved_email_key), "picker@example.com")
            .putExtra(app.getString(R.string.dont_scan_product_outbound_key), dontScanProducts)

    fun launchMain(intent: Intent = signInIntent()): MainActivity {
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // setup returns before the opening requests answer. The wait ends when the big progress
        // bar is gone or when the activity finishes, as it does when it redirects to sign-in.
        waitFor { main.isFinishing || main.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        return main
    }

    /** The activity that MainActivity started for a result, once the lookup has answered. */
    fun startedForResult(): Intent {
        // Peeking polls without consuming, and the final call consumes the intent, so each started
        // activity is returned only once.
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    lateinit var pickIntent: Intent
    lateinit var pickController: ActivityController<PickActivity>

    /** Looks the order up from the main screen and opens the pick screen that it starts. */
    fun openPickList(order: String, dontScanProducts: Boolean = true): PickActivity {
        launchMain(signInIntent(dontScanProducts)).lookupOrder(order)
        pickIntent = startedForResult()
        // The pick screen is built directly from MainActivity's intent, because Robolectric only
        // records started activities and does not launch them.
        pickController = Robolectric.buildActivity(PickActivity::class.java, pickIntent).setup()
        // Runs the work posted during setup, so the line fragments exist before the test looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle()
        return pickController.get()
    }

    fun <T : View> PickListItemFragment.find(id: Int): T = requireView().findViewById(id)

    /** Scans or types the line's load carrier, then types the quantity. */
    fun pick(fragment: PickListItemFragment, loadCarrier: String, quantity: String) {
        enter(fragment.find(R.id.load_carrier_input), loadCarrier)
        // single() fails the test unless the line shows exactly one quantity input.
        enter(fragment.quantityInputs.values.single(), quantity)
        // Waiting ends once the back end has any request or the fragment reports an error.
        waitFor { server.received.size > 0 || fragment.hasErrors }
    }

    /** Lets the app's requests run for a while, for what should not happen. */
    fun settle(ms: Long = 1500) {
        // Unlike waitFor, this always runs the full time, so a test can assert that something did
        // not arrive.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Writes a picture, as the camera app does, and returns it to the activity. */
    fun returnPicture(activity: Activity, file: File) {
        // receiveResult routes the result to the activity by the request's intent, so the request
        // is taken first.
        val request = shadowOf(activity).nextStartedActivityForResult
        writePicture(file)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    fun writePicture(file: File) {
        // A plain blue 8x8 image decodes as a picture but holds no barcode, which leads to the
        // no-barcode path. BitmapFactory reads PNG content whatever the file name says.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Fragments carry the tag "line-" plus their index, so line(pick, 0) is the first line.
     */
    fun line(pick: PickActivity, index: Int) =
        pick.supportFragmentManager.findFragmentByTag("line-$index") as PickListItemFragment

    /** Types the text and presses the keyboard's done key. */
    fun enter(input: EditText, text: String) {
        input.setText(text)
        // The done action fires the input's editor-action listener, as pressing the key on the
        // keyboard would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun scan(barcode: String) {
        // A real broadcast, so it reaches only a receiver that Scanner has registered for
        // ACTION_SCAN.
        app.sendBroadcast(Intent(Scanner.ACTION_SCAN).putExtra(Scanner.EXTRA_DATA, barcode))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The bodies the back end received on paths that contain the part. */
    fun posted(pathPart: String): List<JSONObject> =
        server.received.filter { it.split(" ")[0].contains(pathPart) }.map { JSONObject(it.substringAfter(" ")) }

    /** Runs the main looper until the condition holds, while Volley's threads talk to the server. */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws an IllegalStateException, which fails the test instead of hanging it.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One more idle after the condition holds runs any work queued by the same reply.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
