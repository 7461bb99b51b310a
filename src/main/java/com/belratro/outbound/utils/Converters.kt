/*
 * Selects one translation object from a JSON array: an entry whose Language_code matches the
 * device language wins, otherwise the last "EN" entry seen, otherwise the first entry.
 */
package com.belratro.outbound.utils

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Converters {

    @Throws(JSONException::class)
    fun getTranslationFromJson(jsonTranslations: JSONArray?): JSONObject? {

        // A null or empty array returns null, so the index 0 fallback below is never read on an
        // empty array.
        if (jsonTranslations == null || jsonTranslations.length() == 0) {
            return null
        }

        var enTranslation: JSONObject? = null
        for (i in 0 until jsonTranslations.length()) {
            val translation = jsonTranslations.getJSONObject(i)
            if (translation.optString("Language_code") == Locale.getDefault().language.uppercase()) {
                return translation
            } else if (translation.optString("Language_code") == "EN") {
                enTranslation = translation
            }
        }
        return enTranslation ?: jsonTranslations.getJSONObject(0)


    }
}
