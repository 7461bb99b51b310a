// Plays the sign-in app, which is outside this project and not rebuilt: it starts the back-end
// stand-in (BackendServer) with a data file, then, under Robolectric, launches MainActivity with
// the extras that the sign-in app passes, the CAMERA permission granted as a user would, waits
// until the screen has loaded and prints its visible texts. Run it with
// `mvn -q test -Dtest=SignInApp -Dsurefire.failIfNoSpecifiedTests=false [-Dbackend.data=FILE]`.
package stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belratro.outbound.MainActivity
import com.belratro.outbound.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drains the main looper every 20 ms until bigProgressBar is GONE or 20 seconds pass, so texts
 * print even if loading never ends, then idles once more to run the last posted work. visibleTexts
 * walks the tree depth first, drops hidden subtrees and reads every TextView subclass, such as
 * Button, as a leaf.
 */
@RunWith(RobolectricTestRunner::class)
class SignInApp {
    @Test
    fun start() {
        val server = BackendServer.load(File(System.getProperty("backend.data", "stubs/backend-data.json"))).start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, MainActivity::class.java)
            .putExtra(app.getString(R.string.saved_account_key), "picker")
            .putExtra(app.getString(R.string.saved_email_key), "picker@example.com")
            .putExtra(app.getString(R.string.saved_token_key), server.token)
            .putExtra(app.getString(R.string.saved_root_url_key), server.url)
            .putExtra(app.getString(R.string.dont_scan_product_outbound_key), true)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 20000
        while (main.findViewById<View>(R.id.bigProgressBar).visibility != View.GONE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        show(main)
        // With a single pick list MainActivity opens it at once: the phone shows that screen.
        shadowOf(main).nextStartedActivity?.let {
            show(Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get())
        }
        server.stop()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        visibleTexts(activity.window.decorView).forEach { println(it) }
    }
}

/** The texts a user sees in the view, in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
