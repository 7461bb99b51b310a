/*
 * Gets a barcode from a camera photo. The caller first stores a callback in
 * CameraBarCodeScannerActivityCallbackManager and then starts the activity. The activity creates
 * an empty file in the external cache and asks the system camera to write a picture into it
 * through a FileProvider URI. It then decodes the picture with ZXing and passes any text found to
 * the stored callback before finishing. The callback lives in a single static slot, so a later
 * setCallback replaces the earlier one.
 */
package com.belratro.core

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File

object CameraBarCodeScannerActivityCallbackManager {
    internal var onResult: ((String) -> Unit)? = null

    fun setCallback(callback: (String) -> Unit) {
        onResult = callback
    }
}

/**
 * Takes a picture with the system camera, decodes the barcode in it with ZXing, hands the text to
 * the callback set in CameraBarCodeScannerActivityCallbackManager and finishes.
 */
class CameraBarcodeScannerActivity : AppCompatActivity() {
    private lateinit var imageFile: File

    /**
     * There are three outcomes. A decoded text goes to the callback. A picture without a barcode
     * shows a toast. A cancelled camera shows nothing. Every path finishes the activity.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val text = if (taken) decode(imageFile) else null
        if (text != null) {
            CameraBarCodeScannerActivityCallbackManager.onResult?.invoke(text)
        } else if (taken) {
            Toast.makeText(this, "Geen barcode gevonden", Toast.LENGTH_LONG).show()
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageFile = File(externalCacheDir, "Barcode.jpg")
        // The camera is launched only on a fresh start. After recreation the pending request's
        // result still reaches takePicture, so launching again would open a second camera.
        if (savedInstanceState == null) {
            // Deleting and recreating the file leaves no earlier photo behind, so a cancelled
            // capture cannot be decoded as an old picture.
            imageFile.delete()
            imageFile.createNewFile()
            val uri: Uri = FileProvider.getUriForFile(this, "$packageName.provider", imageFile)
            takePicture.launch(uri)
        }
    }

    private fun decode(file: File): String? {
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            // TRY_HARDER makes ZXing search the image more thoroughly at the cost of speed, and
            // any format MultiFormatReader knows is accepted. A NotFoundException becomes null,
            // which makes the caller show the toast.
            MultiFormatReader().decode(binaryBitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: NotFoundException) {
            null
        }
    }
}
