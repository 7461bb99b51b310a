/*
 * Takes a photo with the system camera and hands it to subclasses as a Base64 string. capturePhoto
 * writes to one fixed file in the external cache, stores the URI for that file in imageUri and
 * launches the capture intent. onActivityResult reads the image back through that same URI and
 * decodes it. That URI is the state shared between the two calls, and it is saved and restored so
 * it survives the activity being recreated. A granted permission result with request code 200
 * starts a capture.
 */
package com.belratro.outbound

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.belratro.core.StringUtils

import java.io.File

open class CameraAppCompatActivity : AppCompatActivity() {

    private var imageUri: Uri? = null

    fun capturePhoto() {
        val capturedImage = File(externalCacheDir, "Image.jpg")
        // Deleting and recreating the file gives each capture an empty file at the same path, so
        // an earlier photo is not read back as the new one.
        if (capturedImage.exists()) {
            capturedImage.delete()
        }
        capturedImage.createNewFile()
        imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this@CameraAppCompatActivity, "com.belratro.outbound.provider", capturedImage
            )
        } else {
            Uri.fromFile(capturedImage)
        }
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(cameraIntent, MY_CAMERA_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 200) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                capturePhoto()
            } else {
                Toast.makeText(this@CameraAppCompatActivity, "Permission denied", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MY_CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // imageUri is set here only if capturePhoto ran in this instance or the URI was
            // restored from saved state.
            val bitmap = contentResolver.openInputStream(
                imageUri!!
            ).use { BitmapFactory.decodeStream(it) }

            onSuccessfulImageCapture(StringUtils.bitMapToBase64String(bitmap))
        }
    }

    // The camera app may outlive this activity, so the URI is kept for the one that gets the result.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("image_uri", imageUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        imageUri = savedInstanceState.getParcelable("image_uri")
    }

    /**
     * Does nothing by default; subclasses override it to receive the encoded photo.
     */
    open fun onSuccessfulImageCapture(encoded: String) {

    }
}
