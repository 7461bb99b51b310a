package com.belratro.outbound

const val LIMIT = 5

/**
 * Same value as the request code capturePhoto passes to startActivityForResult.
 */
const val MY_CAMERA_REQUEST_CODE = 1
