/*
 * Wraps one shared Volley queue and a stored auth token into helpers for JSON API calls. init must
 * run before any request, because it sets the queue and the preferences that the one-argument
 * getHeaders reads. Each request helper builds a JsonObjectRequest whose headers come from
 * getHeaders, sets a retry policy and enqueues it. The async helpers report through callbacks,
 * while the sync helper blocks on a future. uploadImage posts a base64 image through
 * makeApiPOSTRequest, and getErrorMsg turns Volley errors into string resources for display.
 */
package com.belratro.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object Http {
    lateinit var queue: RequestQueue
    private lateinit var sharedPref: SharedPreferences

    /**
     * Per-attempt timeout used by both GET helpers; the POST helper uses its own fixed 15000 ms
     * instead.
     */
    private var DEFAULT_TIMEOUT_MS = 25000

    fun init(context: Context) {
        queue = Volley.newRequestQueue(context)

        sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    }

    /**
     * Returns a string resource id for the error's Volley subclass, and any type not listed falls
     * back to the unknown-error message.
     */
    fun getErrorMsg(error: VolleyError): Int {
        return when(error) {
            is NetworkError -> R.string.request_error_network
            is NoConnectionError -> R.string.request_error_network
            is ServerError -> R.string.request_error_server
            is AuthFailureError -> R.string.request_error_auth
            is ParseError -> R.string.request_error_parse
            is TimeoutError -> R.string.request_error_timeout
            
            else -> R.string.request_error_unknown
        }
    }

    fun getHeaders(context: Context, sharedPref: SharedPreferences): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        // Reads the token from the preferences passed in, so this overload works without init
        // having run.
        val token = sharedPref.getString(context.getString(R.string.saved_token_key), null)

        headers["Authorization"] = "Token $token"
        headers["Content-Type"] = "application/json"

        return headers
    }

    fun getHeaders(context: Context): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        // Uses the preferences stored by init; because the property is lateinit, calling this
        // before init throws UninitializedPropertyAccessException.
        val token = sharedPref.getString(context.getString(R.string.saved_token_key), null)

        headers["Authorization"] = "Token $token"
        headers["Content-Type"] = "application/json"

        return headers
    }

    fun makeApiGETRequest(
        context: Context,
        url: String,
        onSuccess: (JSONObject) -> Unit,
        onFailure: (VolleyError) -> Unit,
        onDone: () -> Unit = {}
    ) {
        val getRequest: JsonObjectRequest = object : JsonObjectRequest(Method.GET, url, null,
            Response.Listener { response ->
                onSuccess(response)
                // onDone follows either outcome, so per-request cleanup runs exactly once whether
                // the call succeeds or fails.
                onDone()
            },
            Response.ErrorListener { error ->
                onFailure(error)
                onDone()
            }) {

            override fun getHeaders(): Map<String, String> {
                // The override takes no arguments, so this call resolves to Http's one-argument
                // overload, and Volley reads it when sending.
                return getHeaders(context)
            }
        }

        // 25000 ms per attempt, with Volley's default retry count and backoff multiplier.
        getRequest.retryPolicy = DefaultRetryPolicy(
            DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        queue.add(getRequest)
    }

    fun makeSyncApiGETRequest(
        context: Activity,
        url: String,
        onFailure: (VolleyError) -> Unit
    ): JSONObject? {
        var result: JSONObject? = null
        val future = RequestFuture.newFuture<JSONObject>()
        // Completing the future with the error unblocks get(), and onFailure is posted to the UI
        // thread because the caller's thread is blocked.
        val errorListener = Response.ErrorListener {
            future.onErrorResponse(it)
            context.runOnUiThread {
                onFailure(it)
            }
        }
        // The future doubles as the success listener, so a response completes it directly.
        val request = object : JsonObjectRequest(Method.GET, url, null, future, errorListener) {
            override fun getHeaders(): Map<String, String> {
                return getHeaders(context)
            }
        }
        request.retryPolicy = DefaultRetryPolicy(
            DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(request)

        // Blocks until the request completes; failures yield null
        try {
            // Volley delivers responses on the main thread by default, so calling this helper from
            // the main thread would block that delivery and never return.
            result = future.get()
        } catch (e: Exception) { }

        return result
    }

    fun makeApiPOSTRequest(
        context: Context,
        url: String,
        data: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onFailure: (VolleyError) -> Unit,
        onDone: () -> Unit = {}
    ) {
        val postRequest: JsonObjectRequest = object : JsonObjectRequest(Method.POST, url, data,
            Response.Listener { response ->
                onSuccess(response)
                onDone()
            },
            Response.ErrorListener { error ->
                onFailure(error)
                onDone()
            }) {

            override fun getHeaders(): Map<String, String> {
                return getHeaders(context)
            }
        }

        // POST requests get a shorter 15000 ms timeout than the GET helpers.
        postRequest.retryPolicy = DefaultRetryPolicy(
            15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        queue.add(postRequest)
    }


    fun uploadImage(
        context: Context,
        base64Image: String,
        url: String,
        type: String,
        onSuccess: ((JSONObject) -> Unit)? = null
    ) {
        // Only the body building runs on the IO dispatcher; the POST itself is queued and answered
        // asynchronously, so this coroutine ends after enqueueing.
        GlobalScope.launch(Dispatchers.IO) {
            var image = base64Image
            // A bare payload "abc" becomes "data:image/png;base64,abc", while input already
            // starting with "data:" is sent unchanged.
            if (!image.startsWith("data:")) image = "data:image/png;base64,$image"

            val putData = JSONObject()

            putData.put("file", image)
            putData.put("type", type)

            // A failure shows a Toast with the mapped message, and a null onSuccess means the
            // response is ignored.
            makeApiPOSTRequest(context, url, putData,
                { response ->
                    onSuccess?.invoke(response)
                },
                { error ->
                    Toast.makeText(context, getErrorMsg(error), Toast.LENGTH_LONG).show()
                }
            )
        }
    }
}
