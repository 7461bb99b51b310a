/*
 * Turns the hand scanner's broadcasts into callbacks behind ScannerInterface, so screens can use
 * DummyScanner instead. register replaces any earlier receiver with a new one that listens for
 * ACTION_SCAN and passes the EXTRA_DATA string, possibly null, to the callback. unregister removes
 * it. Each instance keeps at most one live receiver.
 */
package com.belratro.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

interface ScannerInterface {
    fun register(callback: (String?) -> Unit)
    fun unregister()
}

/**
 * The hand scanner: it receives the scanner device's scan broadcast and hands the decoded text to
 * the registered callback until unregister().
 */
class Scanner(private val context: Context) : ScannerInterface {
    private var receiver: BroadcastReceiver? = null

    override fun register(callback: (String?) -> Unit) {
        // Dropping the old receiver first keeps two registrations from both firing on one scan.
        unregister()
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                callback(intent.getStringExtra(EXTRA_DATA))
            }
        }
        val filter = IntentFilter(ACTION_SCAN)
        // From Android 13 a runtime receiver must state whether other apps may reach it. It is
        // registered as exported, so broadcasts sent by other apps are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(newReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(newReceiver, filter)
        }
        receiver = newReceiver
    }

    override fun unregister() {
        // Clearing the field turns a second unregister into a no-op instead of an
        // unregisterReceiver call on a receiver that is no longer registered, which would throw.
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    companion object {
        const val ACTION_SCAN = "com.belratro.scanner.ACTION_SCAN"
        const val EXTRA_DATA = "com.belratro.scanner.EXTRA_DATA"
    }
}

/**
 * The fallback when Scanner can't be made: it never calls back.
 */
class DummyScanner : ScannerInterface {
    override fun register(callback: (String?) -> Unit) {}

    override fun unregister() {}
}
