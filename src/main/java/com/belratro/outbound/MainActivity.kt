/*
 * Entry screen that finds a picklist and opens it for picking. onCreate first copies account
 * settings from the launch intent into shared preferences. It then requires camera permission and
 * a saved token before it sets up Http, the lookup form, the hardware scanner and the PickActivity
 * launcher. lookupPicklists asks the server how many picklists exist and either shows a message,
 * opens the single one, lists up to LIMIT as fragments, or falls back to manual lookup. Order
 * numbers come from the text field, the hardware scanner, the camera scanner or a fragment click,
 * and all of them go through lookupOrder, which fetches the picklist and launches PickActivity.
 * When PickActivity returns, the launcher callback reloads the picklists.
 */
package com.belratro.outbound

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentTransaction

import com.android.volley.VolleyError
import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.DummyScanner
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.outbound.fragments.ChoosePickListFragment
import com.belratro.outbound.models.CompactPickList
import com.belratro.outbound.models.PickList

import org.json.JSONObject

/**
 * Largest picklist total that is shown as a tappable list; any larger total falls back to the
 * manual order lookup form.
 */
const val LIMIT = 5

/**
 * Request code that CameraAppCompatActivity uses for its camera capture and checks again in
 * onActivityResult.
 */
const val MY_CAMERA_REQUEST_CODE = 1

class MainActivity : AppCompatActivity(), ChoosePickListFragment.FragmentOnClickHandler {
    /**
     * Stays null until onCreate passes the permission and token checks. It then holds a hardware
     * Scanner or, if building one throws, a DummyScanner.
     */
    private var scanner: ScannerInterface? = null
    private lateinit var appNameTxt: TextView
    private lateinit var errorTxt: TextView
    private lateinit var noPicklistsTxt: TextView
    private lateinit var infoTxt: TextView
    private lateinit var orderNumberField: CustomTextInput
    private lateinit var orderNumberTxt: TextView
    private lateinit var orTxt: TextView
    private lateinit var pickActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var lookupBtn: Button
    private lateinit var reloadBtn: Button
    private lateinit var backBtn: Button
    private lateinit var qrCodeBtn: Button
    private lateinit var sharedPref: SharedPreferences
    private lateinit var bigProgress: ConstraintLayout
    private lateinit var listContainer: LinearLayout

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Preferences are loaded and written before super.onCreate, so values passed in by the
        // launching app are stored before anything reads them.
        sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // With extras present, the four string settings and four flags from the intent overwrite
        // the saved ones. A missing string extra is written as null, which removes that key, and a
        // missing flag is stored as false.
        if(intent.extras !== null){
            val editor = sharedPref.edit()
            val stringKeys = intArrayOf(
                R.string.saved_account_key,
                R.string.saved_email_key,
                R.string.saved_token_key,
                R.string.saved_root_url_key
            )
            stringKeys.forEach {
                val name = getString(it)
                editor.putString(name, intent.getStringExtra(name))
            }
            val booleanKeys = intArrayOf(
                R.string.dont_scan_product_outbound_key,
                R.string.process_outbound_without_commit_key,
                R.string.pre_show_load_carrier_code_key,
                R.string.hide_onscreen_keyboard_key
            )
            booleanKeys.forEach {
                val name = getString(it)
                editor.putBoolean(name, intent.getBooleanExtra(name, false))
            }
            editor.apply()
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // screen part
        appNameTxt = findViewById(R.id.sub_info_txt)
        // Appends " v" and the build's version name to the label text that comes from the layout.
        appNameTxt.text = String.format("%s v%s", appNameTxt.text, BuildConfig.VERSION_NAME)
        errorTxt = findViewById(R.id.error_txt)
        noPicklistsTxt = findViewById(R.id.no_picklists_txt)
        infoTxt = findViewById(R.id.info_txt)
        reloadBtn = findViewById(R.id.reload_btn)
        orderNumberField = findViewById(R.id.order_number_input)
        lookupBtn = findViewById(R.id.lookup_btn)
        qrCodeBtn = findViewById(R.id.scan_qr_code_btn)
        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener {
            finish()
        }
        orderNumberTxt = findViewById(R.id.order_number_txt)
        orTxt = findViewById(R.id.or_txt)
        bigProgress = findViewById(R.id.bigProgressBar)
        listContainer = findViewById(R.id.list_container)


        // Without camera permission the rest of setup is skipped. onRequestPermissionsResult then
        // restarts this activity or closes it.
        if (checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION)
            return
        }


        val token = sharedPref.getString(getString(R.string.saved_token_key), null)


        if (token.isNullOrEmpty()) {
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("belratro://login"))
            startActivity(webIntent)
            finish()
            return
        }

        // Must run before lookupPicklists or lookupOrder make any request.
        Http.init(this)


        setupOrderLookup()
        // The hardware scanner constructor may throw. The DummyScanner fallback keeps scanner
        // non-null, so the later scanner!! calls and unregister still work.
        try {
            scanner = Scanner(this)
            registerScanner()
        } catch (e: Exception) {
            scanner = DummyScanner()
        }
        // On return from PickActivity, the scanner is registered again only on RESULT_OK, since
        // handleLookup unregistered it. The picklists are then reloaded, and on a cancel, passing
        // false stops a single picklist from being reopened automatically.
        pickActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                registerScanner()
            }
            lookupPicklists(result.resultCode == RESULT_OK)
        }
        lookupPicklists()
    }

    /**
     * On grant, the activity restarts with the same intent so onCreate runs the full setup; on
     * denial it closes.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show()
                finish()
                startActivity(intent)
            }
            else {
                Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }


    /**
     * Chooses the screen from the server's total. For example, a total of 1 with number 42 calls
     * lookupOrder("42") unless pickActivityFinished is false; 3 shows three fragments; 6 shows the
     * manual lookup form.
     */
    private fun lookupPicklists(pickActivityFinished: Boolean = true) {
        bigProgress.visibility = View.VISIBLE

        Http.makeApiGETRequest(
            this,
            Uri.parse(sharedPref.getString(getString(R.string.saved_root_url_key), null) + "/api/v1/orders/orderpicklist/").toString(),
            { json ->
                val results = json.optJSONArray("results")
                // The branch is chosen by the reported total, while the list below is sized by the
                // actual length of the results array.
                val numberOfPicklists = json.optInt("total")
                if (numberOfPicklists == 0) {
                    showNoOrdersMessage()
                } else if (numberOfPicklists == 1) {
                    var number: Int? = null
                    if (results != null) {
                        val obj = results.optJSONObject(0)
                        if (obj != null) {
                            number = obj.optInt("number")
                        }
                    }
                    if (pickActivityFinished) {
                        lookupOrder(number.toString())
                    }
                } else if (numberOfPicklists <= LIMIT) {
                    // Each entry in results must be a JSON object; the !! makes a missing one
                    // throw.
                    val pickLists = Array(results?.length() ?: 0) { i ->
                        CompactPickList.fromJson(results!!.optJSONObject(i)!!)
                    }
                    setupPicklistsList(pickLists)
                }else {
                    setupOrderLookup()
                }
            },
            { error ->
                Toast.makeText(
                    this,
                    String.format(getString(Http.getErrorMsg(error)), "Picklists"),
                    Toast.LENGTH_SHORT
                ).show()
            },
            onDone = {
                bigProgress.visibility = View.GONE
            }
        )
    }

    /**
     * Every focus change starts a new pulse that scales the image 1→2→1 in 800 ms and repeats
     * forever, on both axes together.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val img: ImageView = findViewById(R.id.ball_image_view)

        val scaleXAnimator = ObjectAnimator.ofFloat(img, "scaleX", 1f, 2f, 1f)
        val scaleYAnimator= ObjectAnimator.ofFloat(img, "scaleY", 1f, 2f, 1f)

        scaleXAnimator.duration = 800
        scaleXAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleXAnimator.repeatMode = ObjectAnimator.RESTART
        scaleYAnimator.duration = 800
        scaleYAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleYAnimator.repeatMode = ObjectAnimator.RESTART

        val scaleDown = AnimatorSet()
        scaleDown.playTogether(scaleXAnimator, scaleYAnimator)

        scaleDown.start()

    }

    /**
     * Releases the scanner registration when the activity is destroyed.
     */
    public override fun onDestroy() {
        super.onDestroy()
        scanner?.unregister()
    }

    /**
     * Scanned text is shown in the field and, when non-null, is looked up as an order number, not
     * as a picklist number.
     */
    private fun registerScanner() {
        scanner!!.register { result: String? ->
            orderNumberField.setText(result)
            if (result !== null) {
                lookupOrder(result)
            }
        }
    }

    /**
     * Blocks new lookups while a request is in flight; both request callbacks in lookupOrder undo
     * this.
     */
    private fun disableLookupForm() {
        orderNumberField.isEnabled = false
        lookupBtn.isEnabled = false
        qrCodeBtn.isEnabled = false
    }

    fun enableLookupForm() {
        orderNumberField.isEnabled = true
        lookupBtn.isEnabled = true
        qrCodeBtn.isEnabled = true
    }

    /**
     * Reload restarts the whole activity with its intent rather than calling lookupPicklists, so
     * setup and the checks run again.
     */
    private fun showNoOrdersMessage() {
        orderNumberField.visibility = View.GONE
        lookupBtn.visibility = View.GONE
        qrCodeBtn.visibility = View.GONE
        noPicklistsTxt.visibility = View.VISIBLE
        reloadBtn.visibility = View.VISIBLE
        noPicklistsTxt.text = getString(R.string.no_picklists)
        orTxt.visibility = View.GONE
        orderNumberTxt.visibility = View.GONE
        reloadBtn.setOnClickListener {
            finish()
            startActivity(intent)
        }
    }

    /**
     * Existing fragments are removed in their own committed transactions before the new ones are
     * added. Each picklist then gets one ChoosePickListFragment with the picklist under "item",
     * all added in a single transaction.
     */
    private fun setupPicklistsList(items: Array<CompactPickList>) {
        infoTxt.text = getString(R.string.select_order_from_list)
        lookupBtn.visibility = View.GONE
        qrCodeBtn.visibility = View.GONE
        orderNumberField.visibility = View.GONE
        listContainer.visibility = View.VISIBLE
        orderNumberTxt.visibility = View.GONE
        orTxt.visibility = View.GONE

        val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()

        val previousFragments = supportFragmentManager.fragments
        //if there are previous fragments stored remove them first
        for(fragment in previousFragments){
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }

        items.forEach {
            val fragment = ChoosePickListFragment()
            val args = Bundle();
            args.putParcelable("item", it);
            fragment.arguments = args

            fragmentTransaction.add(R.id.fragment_container, fragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * Switches to manual lookup and prefills the field with the last order number that lookupOrder
     * saved.
     */
    private fun setupOrderLookup() {
        infoTxt.text = getString(R.string.scan_barcode_or_search)
        lookupBtn.visibility = View.VISIBLE
        qrCodeBtn.visibility = View.VISIBLE
        orderNumberField.visibility = View.VISIBLE
        orderNumberTxt.visibility = View.VISIBLE
        listContainer.visibility = View.GONE
        orTxt.visibility = View.VISIBLE

        orderNumberField.setText(
            sharedPref.getString(
                getString(R.string.saved_ordernumber_key),
                ""
            )
        )
        // Only key-down of Enter triggers a lookup; returning true consumes it so the field does
        // not also handle it.
        orderNumberField.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                lookupOrder(orderNumberField.getText().toString())
                return@setOnKeyListener true
            }
            false
        }
        lookupBtn.setOnClickListener {
            lookupOrder(orderNumberField.getText().toString())
        }

        // The callback is stored on the shared manager before the scanner activity starts. The
        // scanned value is then looked up as a picklist number with no order number.
        qrCodeBtn.setOnClickListener {
            CameraBarCodeScannerActivityCallbackManager.setCallback { value: String ->
                lookupOrder(
                    null,
                    value
                )
            }
            val intent = Intent(this@MainActivity, CameraBarcodeScannerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Saves orderNumber for prefilling later, so a camera scan saves null, which clears it. A
     * picklist number, when given, takes precedence in the query. For example, orderNumber "42"
     * gives .../orderpicklist/lookup/?number=42&current_status=PICKLIST.
     */
    fun lookupOrder(orderNumber: String?, pickListNumber:String? = null) {
        val editor = sharedPref.edit()
        editor.putString(getString(R.string.saved_ordernumber_key), orderNumber)
        editor.apply()
        orderNumberField.setText(orderNumber)
        disableLookupForm()
        clearError()

        val rootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)

        val url: String = if (pickListNumber != null) {
            Uri.parse("${rootUrl}/api/v1/orders/orderpicklist/lookup/").buildUpon()
                .appendQueryParameter("pick_lists__pick_list_number", pickListNumber)
                .appendQueryParameter("current_status", "PICKLIST")
                .build()
                .toString()
        } else {
            Uri.parse("${rootUrl}/api/v1/orders/orderpicklist/lookup/").buildUpon()
                .appendQueryParameter("number", orderNumber)
                .appendQueryParameter("current_status", "PICKLIST")
                .build()
                .toString()
        }

        // Both callbacks re-enable the form. An IllegalArgumentException from handleLookup is
        // shown as a parse error with its message in place of the object name.
        Http.makeApiGETRequest(this, url,
            { json: JSONObject ->
                try {
                    handleLookup(json)
                } catch (e: IllegalArgumentException) {
                    showError(R.string.request_error_parse, e.localizedMessage)
                }
                enableLookupForm()
            },
            { error: VolleyError ->
                if(pickListNumber !== null){
                    showError(
                        Http.getErrorMsg(error),
                        "Picklist ${pickListNumber}"
                    )
                }else {
                    showError(
                        Http.getErrorMsg(error),
                        "Picklist voor order ${orderNumber}"
                    )
                }
                enableLookupForm()
            }
        )
    }

    /**
     * PickList.fromJson may throw IllegalArgumentException, which lookupOrder catches. The scanner
     * is unregistered so scans do not start another lookup while PickActivity is open; the
     * launcher callback registers it again on RESULT_OK.
     */
    private fun handleLookup(json: JSONObject) {
        val pickList = PickList.fromJson(json)
        pickActivityLauncher.launch(
            Intent(this, PickActivity::class.java).apply {
                putExtra(getString(R.string.pick_list_key), pickList)
            })
        scanner!!.unregister()
    }

    /**
     * JvmOverloads gives Java callers a one-argument form. The string resource is formatted with
     * objectType, which defaults to "Server".
     */
    @JvmOverloads
    fun showError(@StringRes resId: Int, objectType: String? = "Server") {
        errorTxt.visibility = View.VISIBLE
        errorTxt.text = String.format(getString(resId), objectType)
    }

    /**
     * Hides the error and empties its text before each new lookup.
     */
    private fun clearError() {
        errorTxt.visibility = View.GONE
        errorTxt.text = ""
    }

    /* Handling of picklist selection from fragment.*/
    override fun fragmentOnClick(orderNumber: Int) {
        lookupOrder(orderNumber.toString())
    }

    companion object {
        /**
         * Request code for the camera permission request that onCreate makes and
         * onRequestPermissionsResult checks.
         */
        const val REQUEST_CAMERA_PERMISSION = 1
    }
}
