package com.welralor.ads

import android.app.Activity
import android.os.Bundle

/** An activity that finishes as soon as it is created, presenting nothing. */
class Beacon : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing within onCreate means the activity is never shown.
        finish()
    }
}
