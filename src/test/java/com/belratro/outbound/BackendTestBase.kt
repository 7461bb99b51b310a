package com.belratro.outbound

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    open fun data(): JSONObject = JSONObject(File("stubs/backend-data.json").readText())

    @Before
    fun startServer() {
        server = BackendServer(data()).start()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stopServer() = server.stop()

    fun signInIntent(dontScanProducts: Boolean = true, token: String? = server.token): Intent =
        Intent(app, MainActivity::class.java)
            .putExtra(app.getString(R.string.saved_token_key), token)
            .putExtra(app.getString(R.string.saved_root_url_key), server.url)
            .putExtra(app.getString(R.string.saved_account_key), "account")
            .putExtra(app.getString(R.string.saved_email_key), "picker@example.com")
            .putExtra(app.getString(R.string.dont_scan_product_outbound_key), dontScanProducts)

    fun launchMain(intent: Intent = signInIntent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Runs the main looper until the condition holds, while Volley's threads talk to the server. */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts a user sees in the activity's window. */
    fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
