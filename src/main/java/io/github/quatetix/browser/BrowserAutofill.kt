package io.github.quatetix.browser

import org.json.JSONException
import org.json.JSONObject

val FORM_FIELDS = listOf(
    "name" to "Full name", "given-name" to "First name", "family-name" to "Last name",
    "organization" to "Organization", "email" to "Email", "tel" to "Phone",
    "street-address" to "Street address", "address-level2" to "City",
    "address-level1" to "Region / state", "postal-code" to "Postal code",
    "country" to "Country code (SI, AT…)",
)

val CONTACT_KEYS =
    setOf("name", "given-name", "family-name", "organization", "email", "tel")

// Every form field that is not a contact field
val ADDRESS_KEYS = FORM_FIELDS.map { it.first }.toSet() - CONTACT_KEYS

@Throws(JSONException::class)
fun formProfile(values: JSONObject): JSONObject {
    // Any key outside FORM_FIELDS rejects the whole input before anything is built.
    require(values.keys().asSequence().all { key -> FORM_FIELDS.any { it.first == key } }) {
        "Unsupported saved form details; existing data was kept."
    }
    return JSONObject().apply {
        FORM_FIELDS.forEach { (key, _) ->
            require(!values.has(key) || values.get(key) is String) {
                "Saved form details have an unsupported format; existing data was kept."
            }
            val limit = if (key == "street-address") 2000 else 300
            // Absent keys are stored as an empty string, so the result always holds every
            // FORM_FIELDS key.
            val value = values.optString(key, "").trim()
            // Only street-address may contain line breaks, and it allows 2000 characters instead
            // of 300.
            require(value.length <= limit && value.none { it.isISOControl() && (key != "street-address" || it != '\n') }) {
                "A form detail is too long or contains invalid characters."
            }
            // Lowercase input is accepted: "si" is stored as "SI".
            val stored = if (key == "country") value.uppercase().also {
                require(it.isEmpty() || it.matches(Regex("[A-Z]{2}"))) { "Use a two-letter country code, such as SI or AT." }
            } else value
            put(key, stored)
        }
    }
}

fun formValue(profile: JSONObject, key: String): String = when {
    // For example, address-line2 reads the second line of street-address, or an empty string if
    // there is none.
    key.startsWith("address-line") ->
        profile.optString("street-address").lines().getOrNull(key.last().digitToInt() - 1).orEmpty()
    key == "country-name" -> profile.optString("country")
    // A blank name is rebuilt from given-name and family-name, skipping blank parts.
    key == "name" -> profile.optString("name").ifBlank {
        listOf(profile.optString("given-name"), profile.optString("family-name"))
            .filter(String::isNotBlank).joinToString(" ")
    }
    else -> profile.optString(key)
}
