/*
 * Stateless text helpers for display and upload: encoding a bitmap to base64, showing dates and
 * numbers in the user's locale, and turning null or empty values into a dash or a Boolean.
 */
package com.belratro.core

import android.content.Context
import android.graphics.Bitmap
import android.text.Spanned
import android.util.Base64
import androidx.core.text.HtmlCompat
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object StringUtils {
    /**
     * The photo as PNG, base64 without line breaks.
     */
    fun bitMapToBase64String(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // PNG is lossless, so the quality of 100 has no effect. NO_WRAP keeps the base64 on one
        // line, so it can go into a JSON field as is.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * A string that doesn't parse with the given format comes back as it is.
     */
    fun parseDateToLocalized(format: SimpleDateFormat, date: String): String {
        val parsed = try {
            format.parse(date)
        } catch (e: ParseException) {
            null
        } ?: return date
        // A parsed date is shown in the medium style of the default locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(parsed)
    }

    fun nullToDash(value: String?): String = if (value.isNullOrEmpty()) "-" else value

    fun formatHTML(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    /**
     * A whole number is shown without decimals, e.g. 3.0 gives "3" and 2.5 gives "2,5" in Dutch.
     */
    fun formatNumber(context: Context, value: Double): String {
        // The first locale of the app configuration picks the decimal separator. Output has at
        // most three fraction digits, rounded half-even, and no thousands separator, so 1234.56789
        // gives "1234.568" in English.
        val format = NumberFormat.getNumberInstance(context.resources.configuration.locales[0])
        format.maximumFractionDigits = 3
        format.isGroupingUsed = false
        return format.format(value)
    }

    fun checkIfEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
